/*
 * Builds DataStreamJob instances for data flows and either submits them to JobEngine or runs them
 * in the calling thread through executeWithoutRetry. Each job wraps a data stream record created
 * by DataFlowEngine.createDataStream. Its title is the stream number joined with the flow or
 * trigger name, and its mutex, light flag and priority come from the definition or the trigger.
 * Triggers can be addressed by id or by number, which getIdByNumber resolves from
 * iscx_data_flow_trigger. Record lists are split into batches sized from the work area, stream
 * state is read back from iscx_data_stream, and streams in retryable states can be resubmitted or
 * started at once.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 *<p>Description: 数据流帮助类，用于执行或者触发执行数据流</p>
 */
public class DataFlowHelper {

	/**
	 * 触发执行数据流，不关心数据流的执行完结果
	 * @param dataFlowTriggerId 数据流启动方案id
     */
	public static void start(long dataFlowTriggerId) {
		DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
		// Returns right after submission; the job id returned by JobEngine.submit is discarded.
		JobEngine.submit(job);
	}

	public static void start(String dataFlowTriggerNumber) {
		long task_id= getIdByNumber(dataFlowTriggerNumber);
		start(task_id);
	}

	public static long getIdByNumber(String dataFlowTriggerNumber) {
		// Loads only the id field through the cache; an unknown number throws an IscBizException
		// that names it.
		DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("iscx_data_flow_trigger", "id", new QFilter[]{new QFilter("number", "=", dataFlowTriggerNumber)});
		if (task ==null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码是%s的数据流启动方案不存在",
					"DataFlowHelper_2","isc-iscx-platform-core",
					new Object[0]),dataFlowTriggerNumber));
		}
		return task.getLong("id");
	}

	/**
	 * 执行数据流，并等待结果返回
	 * @param dataFlowTriggerId 数据流启动方案id
     */
	public static void execute(long dataFlowTriggerId) {
		DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
		// The job runs directly in this thread rather than being submitted to JobEngine.
		job.executeWithoutRetry();
	}

	/**
	 * 执行数据流，并等待结果返回，返回流程实例id，用来终止数据流
     */
	public static long executeDataFlow(long dataFlowTriggerId) {
		DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
		job.executeWithoutRetry();
		// tryTerminate accepts this id to send a cancel signal for the run.
		return job.getOwnerId();
	}

	/**
	 * 获取流程状态
	 * @param procInstId 流程实例id
     */
	public static Map<String, Object> getState(long procInstId) {

		// Only state and context_tag are loaded; the counters live in the JSON context_tag, so
		// when it parses to null the map holds state alone.
		DynamicObject o = BusinessDataServiceHelper.loadSingle(procInstId, "iscx_data_stream", "state,context_tag");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("state", o.get("state"));
		Map<String, Object> ctx = (Map<String, Object>)Json.toObject(D.s(o.get("context_tag")));
		if (ctx != null) {
			m.put("total",ctx.get("total"));
			m.put("success",ctx.get("success"));
			m.put("terminated",ctx.get("terminated"));
			m.put("ommitted",ctx.get("ommitted"));
		}
		return m;
	}

	/**
	 * 根据数据流方案的编码，执行数据流
	 * @param dataFlowTriggerNumber 数据流启动方案编码
     */
	public static void execute(String dataFlowTriggerNumber) {
		long task_id = getIdByNumber(dataFlowTriggerNumber);
		execute(task_id);
	}

	private static DataStreamJob buildStreamJobByTriggerId(long dataFlowTriggerId) {
		DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
		DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
		return buildJobByFlow(flow);
	}


	public static DataStreamJob buildJobByFlow(DataFlowDefine flow) {
		return buildJobByFlow(flow, null);
	}

	/**
	 * Start parameters are evaluated from the definition itself, so callers supply none; debug is
	 * passed through to stream creation.
	 */
	public static DataStreamJob buildJobByFlow(DataFlowDefine flow, String debug) {
		// 计算启动参数
		Map<String, Object> params = flow.evalParamValues();
		return buildJobByFlowWithParams(flow, params, debug);
	}

	public static DataStreamJob buildJobByFlowWithParams(DataFlowDefine flow, Map<String, Object> params, String debug) {
		// 创建流
		DynamicObject info = DataFlowEngine.createDataStream(flow, params, debug);
		String title = info.getString("number") + " | " + flow.getName();
		long mutex = flow.getJobMutex();
		// Flows whose event model pulls data get a non-light job; all others are marked light.
		boolean isLight = !flow.getEventModel().isDataPulling();
		int priority = flow.getPriority();
		return new DataStreamJob(info.getLong("id"), title, mutex, isLight, priority);
	}


	/**
	 * Runs an existing stream record synchronously: the definition comes from its data_flow_def
	 * field, mutex is 0 and isLight is false whatever the flow says, and the stream's state map is
	 * returned after the run.
	 */
	public static Map<String, Object> execute(DynamicObject info) {
		DataFlowDefine flow = DataFlowDefine.get(info.getLong("data_flow_def"));
		String title = info.getString("number") + " | " + flow.getName();
		DataStreamJob job = new DataStreamJob(info.getLong("id"), title, 0, false, flow.getPriority());
		job.executeWithoutRetry();
		DataStream stream = job.getStream();
		return stream.getState();
	}
	
	public static long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
		return start(dataFlowTriggerId, list, null);
	}
	
	public static long[] start(long dataFlowTriggerId, List<Map<String, Object>> list, String debug) {
		DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
		DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
		return start(flow, list, debug);
	}
	

	/**
	 * A single record yields one job and one id; any other size goes through batching, where an
	 * empty list builds no jobs and an empty array is passed to JobEngine.submit.
	 */
	public static long[] start(DataFlowDefine flow, List<Map<String, Object>> list, String debug) {
		int dataSize = list.size();
		if (dataSize == 1) {
			DataStreamJob job = newDataStreamJob(flow, list, debug);
			long jobId = JobEngine.submit(job);
			return new long[]{jobId};
		}
		List<DataStreamJob> jobList = makeDataStreamJobs(list, flow, dataSize, debug);
		return JobEngine.submit(jobList.toArray(new DataStreamJob[0]));
	}

	private static List<DataStreamJob> makeDataStreamJobs(List<Map<String, Object>> list, DataFlowDefine flow, int dataSize, String debug) {
		// 每批大小取工作区大小的一半（至少为1）
		int workAreaSize = Math.max(1, flow.getWorkAreaSize() / 2);
		List<DataStreamJob> jobList = new ArrayList<DataStreamJob>(dataSize);
		// Batch size is capped by the list size; for example, a work area of 10 gives 5, so 12
		// records become batches [0,5), [5,10) and [10,12), which makes three jobs.
		int batchSize = Math.min(dataSize, workAreaSize);
		for (int i = 0; i < dataSize; i += batchSize) {
			int to = Math.min(dataSize, i + batchSize);
			// subList is a view over the caller's list rather than a copy, and it is handed to
			// createDataStream as is.
			List<Map<String, Object>> subList = list.subList(i, to);
			DataStreamJob streamJob = newDataStreamJob(flow, subList, debug);
			jobList.add(streamJob);
		}
		return jobList;
	}

	/**
	 * Builds the job the same way as buildJobByFlowWithParams, except that the stream is created
	 * from a record list instead of a params map.
	 */
	public static DataStreamJob newDataStreamJob(DataFlowDefine flow, List<Map<String, Object>> subList, String debug) {
		DynamicObject info = DataFlowEngine.createDataStream(flow, subList, debug);
		String title = info.getString("number") + " | " + flow.getName();
		long mutex = flow.getJobMutex();
		boolean isLight = !flow.getEventModel().isDataPulling();
		return new DataStreamJob(info.getLong("id"), title, mutex, isLight, flow.getPriority());
	}

	public static void tryTerminate(long procInstId) {
		// Termination is requested, not awaited: the method returns once the signal keyed by the
		// id string is sent.
		SignalManager.sendCancelSignal(String.valueOf(procInstId));
	}

	/**
	 * Returns how many of the given streams were in state C, H, B, P, F or U; streams in other
	 * states, and ids with no record, are skipped and not counted.
	 */
	public static int retry(List<Long> ids) {
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObject[] list = BusinessDataServiceHelper.load("iscx_data_stream", "id,number,state,data_flow_trigger.name,data_flow_trigger.id,creator.id", new QFilter[]{filter});
		// One timestamp is shared by every job resubmitted in this call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int jobs = 0;
		for (DynamicObject info : list) {
			String state = info.getString("state");
			if ("C".equals(state)
					|| "H".equals(state)
					|| "B".equals(state)
					|| "P".equals(state)
					|| "F".equals(state)
					|| "U".equals(state)) {
				long id = info.getLong("id");
				List<JobInfo> existsJobs = JobEngine.getJobsWithOwnerId(id);
				// A stream with no job gets a new one submitted; otherwise the first existing job
				// is started at once instead of adding a duplicate.
				if (existsJobs.isEmpty()) {
					submitJob(now, info, id);
				} else {
					JobEngine.startImmediately(existsJobs.get(0).getId());// 加速执行.
				}
				jobs++;
			}
		}
		return jobs;
	}

	private static void submitJob(Timestamp now, DynamicObject info, long id) {
		// The title uses the trigger name because the definition is never loaded here; mutex and
		// priority come from the trigger, isLight is always false, and the job is submitted for
		// the stream's creator at the given time.
		String title = info.getString("number") + " | " + info.get("data_flow_trigger.name");
		DataFlowTrigger dataFlowTrigger = DataFlowTrigger.get(info.getLong("data_flow_trigger.id"));
		long mutex = dataFlowTrigger.getJobMutex();
		int priority = dataFlowTrigger.getPriority();
		DataStreamJob job = new DataStreamJob(id, title, mutex, false, priority);
		long userId = info.getLong("creator.id");
		JobEngine.submitX(job, now, userId);
	}

}
