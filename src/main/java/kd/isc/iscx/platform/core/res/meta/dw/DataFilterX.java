/*
 * Defines a batch variant of a data filter whose condition needs a connection to an external
 * system. The nested parser builds it from resource details and reads batch_size. build puts a
 * DataFilterXApplication on the node, marked to wait for the batch task, and adds a StopOnIgnored
 * listener for the output when the app completes. requiredConnectors declares the "$connection"
 * slot that build and test both look up. test runs the same application over an in-memory batch
 * made from mock inputs.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

public class DataFilterX extends DataFilter implements DataHandler, BatchSupportable {

	/**
	 * Read from batch_size through D.i and given to every DataFilterXApplication that this
	 * resource creates.
	 */
	private int batchSize;

	public static class DataFilterXParser extends ResourceType {

		public DataFilterXParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFilterX(id, number, name, this, details);
		}

	}

	private DataFilterX(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.batchSize = D.i(details.get("batch_size"));
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		// The key matches the SystemInfo name declared by requiredConnectors. A missing connector
		// fails the build with IscBizException rather than failing at run time.
		Connector connector = connectors.get("$connection");
		if (null != connector) {
			node.biz(new DataFilterXApplication(this, batchSize, connector), WAIT_FOR_BATCH_TASK);
			node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
		} else
			throw new IscBizException(
					String.format(ResManager.loadKDString("数据过滤“%s”需要访问外部系统，请修改数据流设置连接器。", "DataFilter_3",
							"isc-iscx-platform-core"), this));
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		return Collections.singletonList(new SystemInfo("$connection", this.getScopeName(),
				ResManager.loadKDString("外部系统", "DataFilter_2", "isc-iscx-platform-core")));
	}

	/**
	 * Always true, so this filter always runs in batches.
	 */
	@Override
	public boolean isBatchMode() {
		return true;
	}

	@Override
	public Object test(Object input, Map<String, Connector> connectors) {
		Connector connector = connectors.get("$connection");
		DataFilterXApplication dataFilterXApplication = new DataFilterXApplication(this, batchSize, connector);
		List<Map<String, Object>> params = MockTestUtil.getInputsForList(getInput(), (List) input);
		List<AbstractBatchApplication.Data> memBatch = new ArrayList<AbstractBatchApplication.Data>(params.size());
		for (Map<String, Object> param : params) {
			// Each mock input becomes a Data entry whose first two arguments are null and whose
			// output is a new StructValue of the output type. This lets doBatch run without a live
			// execution.
			memBatch.add(new AbstractBatchApplication.Data(null, null, param,
					new StructValue(getOutput().getDataType())));
		}
		// doBatch gets a null first argument and works on the entries of memBatch, which are read
		// back afterwards.
		dataFilterXApplication.doBatch(null, memBatch);
		List<Map<String, Object>> output = new ArrayList<Map<String, Object>>(memBatch.size());
		// The output keeps each entry's input map in the same order as the mock inputs.
		for (AbstractBatchApplication.Data batch : memBatch) {
			output.add(batch.getInput());
		}
		return output;
	}

}
