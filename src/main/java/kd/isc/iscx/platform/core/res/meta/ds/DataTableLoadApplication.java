/*
 * Loads one row per invoke by wrapping it, together with a fresh output map, into a one-element
 * batch for a batch loader of size 1. Whatever the loader writes into that output map is returned.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;

/**
 * Single-row form of a data table load: the row is loaded as a batch of one by the batch
 * application, so both modes follow the same action rules.
 */
class DataTableLoadApplication extends AbstractDataConsumerApplication {
	/**
	 * Created once in the constructor and reused by every invoke call.
	 */
	private final DataTableBatchLoadApplication loader;

	DataTableLoadApplication(Connector connector, DataTableLoad load) {
		super(connector, load);
		this.loader = new DataTableBatchLoadApplication(connector, load, 1);
	}

	@Override
	public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar) {
		Map<String, Object> output = new HashMap<>(4);
		loader.doBatch(null, cn, Collections.singletonList(new AbstractBatchApplication.Data(null, null, tar, output)));
		return output;
	}
}
