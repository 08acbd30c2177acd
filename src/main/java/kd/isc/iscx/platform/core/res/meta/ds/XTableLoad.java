/*
 * Holds the settings of a load node that writes combined data into tables, and hands out the
 * application object that performs the writes. The constructor reads the settings once from the
 * details map: it resolves the input data combination by id, reads the batch size and the data
 * action, and derives the field and judge-field maps from the field list. build and
 * getDataConsumerApplication each choose between XTableBatchLoadApplication and
 * XTableLoadApplication. Each application is given this object. XTableLoadParser is the resource
 * type that creates instances from stored details.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 同步方案节点
 */
public class XTableLoad extends AbstractDataConsumer implements BatchSupportable {

	/**
	 * Rows per batch. A value above 1 selects the batch application and makes isBatchMode true, so
	 * 0, 1 or a negative value all mean one record per call.
	 */
	private int batchSize;
	private String action;
	private DataComb dataComb;
	private Map<String, List<String>> judgeFields;
	private Map<String, Object> fieldMap;
	private Map<String, String> entryTableFkFields;

	protected XTableLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		// The id is read from the "input" → "id" path of details and resolved to a registered
		// resource. The cast requires that resource to be a DataComb.
		long dataCombId = D.l(ResourceUtil.getValue(details, "input", "id"));

		dataComb = (DataComb) ResourceUtil.getResource(dataCombId);

		batchSize = D.i(details.get("batch_size"));

		action = D.s(details.get("data_action"));

		List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");

		// Both derived maps are wrapped as unmodifiable, so code that reads them through the
		// getters cannot change the node's settings. entryTableFkFields below is stored as given.
		fieldMap = Collections.unmodifiableMap(Util.initRequiresMap(fields));
		judgeFields = Collections.unmodifiableMap(Util.initJudgeFields(fields));
		entryTableFkFields = (Map<String, String>) details.get("entryTableFkFields");
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector $tar, boolean batchMode) {
		// Here the caller's batchMode flag decides, not batchSize. WAIT_FOR_BATCH_TASK is passed
		// only in the batch branch.
		if (batchMode) {
			node.biz(new XTableBatchLoadApplication($tar, this, batchSize), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new XTableLoadApplication($tar, this));
		}
	}

	@Override
	public Object getDataConsumerApplication(Connector $tar) {
		// Unlike build, the choice here follows batchSize alone: batch_size 10 gives the batch
		// application, and 1 gives the single-record one.
		if (batchSize > 1) {
			return new XTableBatchLoadApplication($tar, this, batchSize);
		}
		return new XTableLoadApplication($tar, this);
	}

	public DataComb getDataComb() {
		return dataComb;
	}

	/**
	 * 数据同步方式
	 */
	public String getAction() {
		return action;
	}

	public Map<String, String> getEntryTableFkFields() {
		return entryTableFkFields;
	}

	@Override
	public boolean isBatchMode() {
		return batchSize > 1;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public Map<String, List<String>> getJudgeFields() {
		return judgeFields;
	}

	public Map<String, Object> getFieldMap() {
		return fieldMap;
	}

	/**
	 * 组件类型解析器
	 */
	public static final class XTableLoadParser extends ResourceType {

		public XTableLoadParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new XTableLoad(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}
}
