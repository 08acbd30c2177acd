/*
 * Builds a stream run from its saved record: the flow definition, debug value, parameters and
 * counters come from record fields. Then either the trigger's first tasks are enqueued, or a saved
 * context is replayed into the work area. Counters, node counters and grouping state live here,
 * and they are what getState, getContextDigest and getContext report; the static getState reads
 * the last saved values from the database instead. Elapsed time from node executions reaches the
 * node counters through the static addElapsedTime.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.meta.map.GroupingAggrContext;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * One run of a data stream record: the work area with its tasks, the fiber and node counters and the
 * grouping state. A saved context (context_tag) is resumed; otherwise the trigger creates the first
 * task(s).
 */
public final class DataStream {
	/**
	 * Kept for the record fields read later: the licence flag and the stream number.
	 */
	private final DynamicObject info;
	private final DataStreamJob job;
	private final long id;
	private final DataFlowDefine dataFlow;
	private final String debug;
	private final int executedCount;
	private final Map<String, Object> params;
	private final DataFiberCounter counter;
	private final WorkArea workArea;
	private final GroupingAggrContext groupingAggrContext;
	/**
	 * Only ever set to a non-null error; it is volatile so that readers on other threads see the
	 * latest one.
	 */
	private volatile Throwable lastError;

	@SuppressWarnings("unchecked")
	public DataStream(DynamicObject info, DataStreamJob job) {
		this.info = info;
		this.job = job;
		this.id = info.getLong("id");
		this.dataFlow = DataFlowDefine.get(info.getLong("data_flow_def"));
		this.debug = info.getString("debug");
		this.executedCount = D.i(info.get("execute_count"));
		Object data = Json.toObject(info.getString("params_tag"));
		// When params_tag holds a list, that list is handed to start as the records, and the
		// stream's own params become an empty map.
		this.params = data instanceof Map ? (Map<String, Object>) data : new HashMap<String, Object>();
		Map<String, Object> ctx = (Map<String, Object>) Json.toObject(info.getString("context_tag"));
		// The four totals come back from the saved context, so a resumed run keeps counting from
		// where it stopped.
		this.counter = ctx == null ? new DataFiberCounter()
				: new DataFiberCounter(D.i(ctx.get("total")), D.i(ctx.get("success")), D.i(ctx.get("terminated")), D.i(ctx.get("ommitted")));
		// The counter, work area and grouping context all exist before start or restore runs,
		// because triggers increment the counter and both paths enqueue into the work area.
		this.workArea = new WorkArea(this);
		this.groupingAggrContext = new GroupingAggrContext(this);
		if (ctx == null) {
			start(data);
		} else {
			restore(ctx);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Object data) {
		DataStreamTrigger trigger = dataFlow.getTrigger();
		// With a list of three records, three first tasks are enqueued and, for API or MQ
		// triggers, the total count rises by three; otherwise one task receives the whole params
		// map.
		if (data instanceof List) {// 每条记录一个任务
			for (Map<String, Object> record : (List<Map<String, Object>>) data) {
				workArea.enqueue(trigger.createFirstTask(this, record));
			}
		} else {
			workArea.enqueue(trigger.createFirstTask(this, params));
		}
	}

	@SuppressWarnings("unchecked")
	private void restore(Map<String, Object> ctx) {
		// The task sequence and the node counters are put back before any saved task is enqueued.
		workArea.setTaskSequence(D.l(ctx.get("task_sequence")));
		List<Map<String, Object>> counters = (List<Map<String, Object>>) ctx.get("counter");
		if (counters != null) {
			for (Map<String, Object> c : counters) {
				workArea.addNodeCounter(D.s(c.get("id")), new NodeCounter(D.i(c.get("completed")), D.i(c.get("ommited")),
						D.l(c.get("elapsed")), D.i(c.get("leap_over"))));
			}
		}
		groupingAggrContext.restore((Map<String, Object>) ctx.get("ga"));
		List<Map<String, Object>> tasks = (List<Map<String, Object>>) ctx.get("task");
		if (tasks == null) {
			return;
		}
		List<DataTask> restored = new ArrayList<DataTask>(tasks.size());
		for (Map<String, Object> json : tasks) {
			DataTask t = DataTaskUtil.restore(this, json);
			// 中断或失败的任务重新执行
			if (t.getState() == DataTask.State.Running || t.getState() == DataTask.State.Failed) {
				t.setState(DataTask.State.Ready);
			}
			workArea.enqueue(t);
			restored.add(t);
		}
		// 尚未加入批处理任务的等待任务
		for (DataTask t : restored) {
			// This second pass starts only after every restored task is in the work area, so each
			// waiting task is handled with all restored tasks already enqueued.
			WorkArea.handleWaitingTask(t);
		}
	}

	public static Map<String, Object> getState(DynamicObject info) {
		// Reloads only state and context_tag by the record's id, so the result reflects the last
		// saved context rather than the fields of the passed record. A missing context becomes an
		// empty map, so each count is then read from null.
		DynamicObject o = BusinessDataServiceHelper.loadSingle(info.getLong("id"), "iscx_data_stream", "state,context_tag");
		Map<String, Object> ctx = (Map<String, Object>) Json.toObject(o.getString("context_tag"));
		if (ctx == null) {
			ctx = Collections.emptyMap();
		}
		return state(o.getString("state"), ctx.get("total"), ctx.get("success"), ctx.get("terminated"), ctx.get("ommitted"));
	}

	public Map<String, Object> getState() {
		// The live counterpart of the static getState, built from the in-memory counters and the
		// work area's state; success carries the completed count.
		return state(workArea.getDataStreamState().name(), counter.getTotalCount(), counter.getCompletedCount(), counter.getTerminatedCount(),
				counter.getOmmittedCount());
	}

	private static Map<String, Object> state(String state, Object total, Object success, Object terminated, Object ommitted) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("state", state);
		m.put("total", D.i(total));
		m.put("success", D.i(success));
		m.put("terminated", D.i(terminated));
		m.put("ommitted", D.i(ommitted));
		return m;
	}

	public static void addElapsedTime(Execution e, long startMillis) {
		FiberTask task = e == null ? null : FiberTask.getCurrentTask(e);
		if (task != null) {// 测试时没有任务
			task.getStream().addElapsedTime(e.getDefine().getId(), startMillis);
		}
	}

	public void addElapsedTime(String nodeId, long startMillis) {
		// Adds the time since startMillis to the node's total; a node started at 1000 and finished
		// at 1250 adds 250 ms.
		getNodeCounter(nodeId).add(System.currentTimeMillis() - startMillis);
	}

	public long getId() {
		return id;
	}

	public String getDebug() {
		return debug;
	}

	public DataFlowDefine getDataFlow() {
		return dataFlow;
	}

	public Flow getFiberFlow() {
		return dataFlow.getFiberFlow();
	}

	public WorkArea getWorkArea() {
		return workArea;
	}

	public DataFiberCounter getCounter() {
		return counter;
	}

	public NodeCounter getNodeCounter(String nodeId) {
		return workArea.getNodeCounter(nodeId);
	}

	public GroupingAggrContext getGroupAggregationContext() {
		return groupingAggrContext;
	}

	public FiberTask getFiberTask(Long id) {
		return workArea.getFiberTask(id);
	}

	public int fiberTaskCount(String startNodeId) {
		return workArea.fiberTaskCount(startNodeId);
	}

	public boolean isWorkAreaFull() {
		return workArea.isFull();
	}

	public void setLastError(Throwable error) {
		// A null is ignored, so a later call without an error keeps the previous one for the
		// digest and the context.
		if (error != null) {
			this.lastError = error;
		}
	}

	/**
	 * The licence flag comes from the stream record only; nothing here grants one.
	 */
	public boolean hasLicense() {
		return D.x(info.get("license"));
	}

	public LoggerLevel getLoggerLevel() {
		return dataFlow.getLoggerLevel();
	}

	public String getContextDigest() {
		// The arguments fill the five positional placeholders in this order: total, completed,
		// failed, ommitted, terminated.
		String s = String.format(ResManager.loadKDString("总数：%1$s，成功：%2$s，失败：%3$s，排除：%4$s，终止：%5$s", "DataStream_0", "isc-iscx-platform-core"),
				counter.getTotalCount(), counter.getCompletedCount(), counter.getFailedCount(), counter.getOmmittedCount(),
				counter.getTerminatedCount());
		Throwable error = lastError;
		return error == null ? s : s + "; " + StringUtil.getCascadeMessage(error);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public int getExecutedCount() {
		return executedCount;
	}

	public DataStreamJob getMainJob() {
		return job;
	}

	public Context getContext() {
		// Values are copied into the map at call time and the returned Context looks keys up in
		// it, so later counter or state changes are not seen. params is the stream's own map, not
		// a copy.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("stream_id", id);
		m.put("stream_number", info.getString("number"));
		m.put("trigger_id", dataFlow.getDataFlowTriggerId());
		m.put("trigger_number", dataFlow.getDataFlowTriggerNumber());
		m.put("state", workArea.getDataStreamState().name());
		m.put("total", counter.getTotalCount());
		m.put("success", counter.getCompletedCount());
		m.put("terminated", counter.getTerminatedCount());
		m.put("ommitted", counter.getOmmittedCount());
		m.put("start_time", job == null ? null : job.getStartTime());
		m.put("params", params);
		m.put("execute_count", executedCount);
		m.put("last_error", lastError);
		return m::get;
	}
}
