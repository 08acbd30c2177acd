/*
 * Node listener built with the node's output model. It looks up the output row in the execution
 * under the model's variable name, and stops the current fiber through FiberTask when the row is
 * absent, empty or flagged under the IGNORED key.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * After the node's application: a missing or empty output row, or one marked "$ignored", ends the
 * fiber here (counted as omitted).
 */
public class StopOnIgnored implements Listener {
	public static final String IGNORED = "$ignored";
	private final AbstractDataModel output;

	public StopOnIgnored(AbstractDataModel output) {
		this.output = output;
	}

	@Override
	public void execute(Execution e) {
		Map<?, ?> row = (Map<?, ?>) e.get(output.getVariableName());
		if (row == null || row.isEmpty() || D.x(row.get(IGNORED))) {
			FiberTask.stopCurrentFiber(e);
		}
	}
}
