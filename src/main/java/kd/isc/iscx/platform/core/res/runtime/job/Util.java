/*
 * Static helpers that read and write a flow execution's input and output maps for a data handler,
 * and that save error rows for a data stream.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public class Util {
	public static Map<String, Object> getOutputData(Execution e, DataHandler res) {
		String var = res.getOutput().getVariableName();
		@SuppressWarnings("unchecked")
		Map<String, Object> tar = (Map<String, Object>) e.get(var);
		// The output map is created on first use and then read back from the execution, so callers
		// get the instance the execution holds.
		if (tar == null) {
			e.set(var, new HashMap<String, Object>());
			tar = (Map<String, Object>) e.get(var);
		}
		return tar;
	}

	public static Map<String, Object> getInputData(Execution e, DataHandler res) {
		AbstractDataModel input = res.getInput();
		@SuppressWarnings("unchecked")
		Map<String, Object> src = (Map<String, Object>) e.get(input.getVariableName());
		ProcessElement node = e.getDefine();
		// A missing input and an input with no fields both throw DataFlowException, tagged with
		// the current node's id and title.
		if (src == null) {
			throw new DataFlowException(node.getId(), node.getTitle(), String
					.format(ResManager.loadKDString("“%s”未赋值。", "Util_8", "isc-iscx-platform-core", new Object[0]),
							input.getName()));
		}
		if (src.isEmpty()) {
			throw new DataFlowException(node.getId(), node.getTitle(),
					String.format(
							ResManager.loadKDString("“%s”各字段都没有赋值。", "Util_9", "isc-iscx-platform-core",
									new Object[0]),
							input.getName()));
		}
		return src;
	}

	static void saveErrorLog(DataStream stream, Throwable error) {
		saveErrorLog(stream.getId(), error, null);
	}

	static void saveErrorLog(long streamId, Throwable error, DataTask task) {
		// Cancellations are not logged.
		if (error instanceof TaskCancelException) {
			return;
		}
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream_log");
		log.set("time", new Timestamp(System.currentTimeMillis()));
		log.set("host", StringUtil.trim(NetUtil.getServerId(), 50));
		log.set("data_stream", streamId);

		// Flow errors also record the node and their data, with the digest limited to 80 and the
		// JSON to 800000 by StringUtil.trim.
		if (error instanceof DataFlowException) {
			DataFlowException e = (DataFlowException) error;
			log.set("node", e.getNodeId());
			log.set("node_title", e.getNodeTitle());
			log.set("data", StringUtil.trim(e.getDataDigest(), 80));
			log.set("data_tag", StringUtil.trim(e.getDataJson(), 800000));
		}

		// The message is limited to 120, while error_tag gets the whole StringUtil.toString
		// output.
		log.set("error", StringUtil.trim(StringUtil.getCascadeMessage(error), 120));
		log.set("error_tag", StringUtil.toString(error));

		// Task details are added only when a task is given; saveErrorLog(DataStream, Throwable)
		// always passes none.
		if (task != null) {
			log.set("task_type", task.getClass().getSimpleName());
			log.set("task_context", StringUtil.trim(task.getContextDigest(), 80));
			log.set("task_context_tag", Json.toString(task.toJson()));
		}
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

}
