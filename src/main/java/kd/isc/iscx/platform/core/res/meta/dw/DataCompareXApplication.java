/*
 * Runs comparisons a batch at a time. It collects each item's input row and asks
 * DataCompareUtil.queryBatch for the matching target rows over the $tar connector. It then writes
 * the doCompare result into each item's output. The batch size comes from the compare resource.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch compare: reads the target rows of the whole batch over one connection, then compares each input
 * row with its target row and writes the result into the row's output.
 */
public class DataCompareXApplication extends AbstractBatchApplication {

	private final DataCompare comp;
	private final Connector $tar;

	public DataCompareXApplication(DataCompare comp, Connector $tar) {
		super(comp, comp.getBatchSize());
		this.comp = comp;
		this.$tar = $tar;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		List<Map<String, Object>> inputs = new ArrayList<Map<String, Object>>(batch.size());
		for (Data d : batch) {
			inputs.add(d.getInput());
		}
		List<Map<String, Object>> targets = DataCompareUtil.queryBatch(comp, $tar, inputs);
		// queryBatch returns one entry per input in the same order, so index i pairs each row with
		// its own target row.
		for (int i = 0; i < batch.size(); i++) {
			batch.get(i).getOutput().putAll(DataCompareUtil.doCompare(comp, inputs.get(i), targets.get(i)));
		}
	}
}
