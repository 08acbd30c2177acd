/*
 * Validates and holds the settings of a table load resource, and the nested parser builds
 * instances from stored details. The constructor requires a data table input and one of five data
 * actions. It splits the configured fields into judge, insert and update lists, and it requires at
 * least one candidate key unless the action is an insert without check. At run time a connector is
 * handed to either the batch load application or the single-row application, and both read the
 * action and field lists back through the getters.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Loads rows of its input data table into that table of the target system. Every listed field is
 * inserted; candidate keys match existing rows, the other listed fields are updated.
 */
public class DataTableLoad extends AbstractDataConsumer implements BatchSupportable {

	/**
	 * Accepted values of data_action; any other value, null included, makes the constructor throw
	 * a business exception.
	 */
	private static final List<String> ACTIONS = Arrays.asList("_SAVE", "_INSERT", "_UPDATE", "_UPSERT", "_INSERT_WITHOUT_CHECK");

	public static class DataTableLoadParser extends ResourceType {
		public DataTableLoadParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataTableLoad(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	/**
	 * Rows per batch; only a value above one turns on batch mode.
	 */
	private final int batchSize;
	private final String dataAction;
	private final List<String> judgeFields;
	private final List<String> insertFields;
	private final List<String> updateFields;

	/**
	 * The fields list is cast without a check, so each element must be a map carrying field_name
	 * and is_candidate_key.
	 */
	@SuppressWarnings("unchecked")
	private DataTableLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		if (!(getInput() instanceof DataTable)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据表加载（%1$s）的输入模型（%2$s）必须是数据表。", "DataTableLoad_0", "isc-iscx-platform-core"), this, getInput()));
		}
		batchSize = D.i(details.get("batch_size"));
		dataAction = D.s(details.get("data_action"));
		if (!ACTIONS.contains(dataAction)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据表加载（%1$s）不支持数据处理方式“%2$s”。", "DataTableLoad_1", "isc-iscx-platform-core"), this, dataAction));
		}
		List<String> judge = new ArrayList<>();
		List<String> insert = new ArrayList<>();
		List<String> update = new ArrayList<>();
		// A missing fields list leaves all three lists empty, which then fails the candidate key
		// check unless the action is _INSERT_WITHOUT_CHECK.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
		if (fields != null) {
			for (Map<String, Object> field : fields) {
				String fieldName = D.s(field.get("field_name"));
				// Entries whose field_name reads as null are skipped and appear in none of the
				// lists.
				if (fieldName == null) {
					continue;
				}
				// Each named field goes into the insert list and into exactly one of judge or
				// update; e.g. id (candidate key) and qty give insert [id, qty], judge [id],
				// update [qty].
				insert.add(fieldName);
				(D.x(field.get("is_candidate_key")) ? judge : update).add(fieldName);
			}
		}
		// Only an insert without check can do without candidate keys.
		if (judge.isEmpty() && !"_INSERT_WITHOUT_CHECK".equals(dataAction)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据表加载（%s）没有设置候选键字段。", "DataTableLoad_2", "isc-iscx-platform-core"), this));
		}
		// Wrapped as unmodifiable, so the applications reading them through the getters cannot
		// change them.
		judgeFields = Collections.unmodifiableList(judge);
		insertFields = Collections.unmodifiableList(insert);
		updateFields = Collections.unmodifiableList(update);
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
		// Batch mode wraps the batch application and waits for the batch task; otherwise each row
		// is loaded on its own.
		if (batchMode) {
			node.biz(new DataTableBatchLoadApplication(connector, this, batchSize), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new DataTableLoadApplication(connector, this));
		}
	}

	@Override
	public Object getDataConsumerApplication(Connector connector) {
		// Same threshold as isBatchMode: a batch size of 0 or 1 gives the single-row application.
		if (batchSize > 1) {
			return new DataTableBatchLoadApplication(connector, this, batchSize);
		}
		return new DataTableLoadApplication(connector, this);
	}

	@Override
	public boolean isBatchMode() {
		return batchSize > 1;
	}

	public String getDataAction() {
		return dataAction;
	}

	public List<String> getJudgeFields() {
		return judgeFields;
	}

	public List<String> getInsertFields() {
		return insertFields;
	}

	public List<String> getUpdateFields() {
		return updateFields;
	}
}
