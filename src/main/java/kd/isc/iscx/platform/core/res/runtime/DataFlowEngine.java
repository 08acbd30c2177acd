/*
 * Creates and saves new data stream records in state "C" for a flow. The overloads take either one
 * parameter map or a list of records; they serialize it to JSON and build a short digest. All of
 * them then share save, which fills the record fields and stores the record.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Creates the data stream records (state C) that a DataStreamJob later runs.
 */
public class DataFlowEngine {

	public static DynamicObject createDataStream(DataFlowDefine flow, Map<String, Object> params) {
		return createDataStream(flow, params, null);
	}

	public static DynamicObject createDataStream(DataFlowDefine flow, Map<String, Object> params, String debug) {
		return save(flow, Json.toString(params), flow.digest(params), debug);
	}

	public static DynamicObject createDataStream(DataFlowDefine flow, List<Map<String, Object>> records, String debug) {
		// For three records whose first digests to "A", the context is "A ... (3)"; one record
		// gives just "A" and an empty list gives "".
		String digest = records.isEmpty() ? "" : flow.digest(records.get(0));
		return save(flow, Json.toString(records), digest + (records.size() > 1 ? " ... (" + records.size() + ")" : ""), debug);
	}

	private static DynamicObject save(DataFlowDefine flow, String params, String digest, String debug) {
		// The generated id is used both as the record id and in its number.
		long id = IDService.get().genLongId();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		info.set("id", id);
		// For example, trigger number "T1" and id 42 give "T1-42"; the generated id keeps numbers
		// distinct.
		info.set("number", flow.getDataFlowTriggerNumber() + "-" + id);
		info.set("data_flow_def", flow.getId());
		info.set("data_flow_trigger", flow.getDataFlowTriggerId());
		info.set("state", "C");
		info.set("params_tag", params);
		// The digest is cut to 100 characters by StringUtil.trim before it is stored.
		info.set("context", StringUtil.trim(digest, 100));
		info.set("debug", debug);
		// A new stream starts with no executions, with creator and both timestamps set from the
		// current request.
		info.set("execute_count", 0);
		info.set("creator", RequestContext.get().getUserId());
		info.set("createtime", now);
		info.set("modifytime", now);
		// Saved at once, so the returned object is the stored record.
		SaveServiceHelper.save(new DynamicObject[] { info });
		return info;
	}
}
