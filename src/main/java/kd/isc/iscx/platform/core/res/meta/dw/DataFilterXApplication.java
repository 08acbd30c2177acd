/*
 * Filters rows in batches: for each row it evaluates the filter's condition with the row bound to
 * "$data" and, when a connector is set, one shared connection bound to "$connection". The input is
 * first copied into a distinct output map. A row that fails is flagged with StopOnIgnored.IGNORED
 * in both maps and the row is kept, not removed.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch filter: evaluates the condition for every row over one connection (none in a test without connector). A row whose condition is
 * false is marked ignored in its output (and input), so StopOnIgnored stops its fiber.
 */
public class DataFilterXApplication extends AbstractBatchApplication {

	private final DataFilterX filter;
	private final Connector connector;

	public DataFilterXApplication(DataFilterX filter, int batchSize, Connector connector) {
		super(filter, batchSize);
		this.filter = filter;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		// One connection serves the whole batch and is closed by try-with-resources after the last
		// row, even if a condition throws.
		if (connector != null) {
			try (ConnectionWrapper cn = connector.getConnection()) {
				filter(batch, cn);
			}
		} else {
			filter(batch, null);
		}
	}

	private void filter(List<Data> batch, ConnectionWrapper cn) {
		// A single context map is reused for every row; "$data" is overwritten each turn, so
		// nothing from one row's evaluation key survives into the next.
		Map<String, Object> ctx = new HashMap<String, Object>();
		if (cn != null) {
			ctx.put("$connection", cn);
		}
		for (Data d : batch) {
			Map<String, Object> in = d.getInput();
			ctx.put("$data", in);
			boolean passed = DataFilter.isPassed(filter.getCondition().eval(ctx));
			Map<String, Object> out = d.getOutput();
			// Skipped when output is the input map itself, which would make putAll copy a map into
			// itself.
			if (out != null && out != in) {
				out.putAll(in);
			}
			if (!passed) {
				// The flag is written after the copy, so a failing row's output carries both the
				// input fields and the flag.
				in.put(StopOnIgnored.IGNORED, Boolean.TRUE);
				if (out != null) {
					out.put(StopOnIgnored.IGNORED, Boolean.TRUE);
				}
			}
		}
	}
}
