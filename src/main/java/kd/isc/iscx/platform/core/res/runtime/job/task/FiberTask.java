/*
 * Runs one flow runtime that carries a single data record through the data flow, starting at a
 * given node. The runtime is built lazily on the first call to getFlowRuntime from the model, data
 * and optional parameters given to a constructor, or it is rebuilt from JSON by the
 * package-private constructor. In both cases the runtime holds a transient "$this" property that
 * points back to the task, and the static helpers use it to find the task from an Execution. doJob
 * resumes the runtime and sets Success, Stopped or Waiting from its result. The stopped flag and
 * the failed node ids are kept as runtime properties.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowParser;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class FiberTask extends DataTask {

	private FlowRuntime fiber;
	private final String startNodeId;

	/**
	 * These transient fields are read only by createFiber. They stay null after a JSON restore,
	 * which is fine because the runtime is already set by then.
	 */
	private transient AbstractDataModel dataModel;
	private transient Map<String, Object> data;

	private transient AbstractDataModel paramModel;
	private transient Map<String, Object> param;

	public FiberTask(DataStream s, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data) {
		super(s);
		this.startNodeId = startNodeId;
		this.data = data;
		this.dataModel = dataModel;
	}

	public FiberTask(DataStream s, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data, int stage) {
		super(s, stage);
		this.startNodeId = startNodeId;
		this.data = data;
		this.dataModel = dataModel;
	}

	public FiberTask(DataStream s, AbstractDataModel dataModel, Map<String, Object> data, StreamTask prior) {
		super(s, prior);
		this.startNodeId = prior.getStartNodeId();
		this.data = data;
		this.dataModel = dataModel;
	}

	public FiberTask(DataStream s, AbstractDataModel dataModel, Map<String, Object> data, AbstractDataModel paramModel, Map<String, Object> param, StreamTask prior) {
		super(s, prior);
		this.startNodeId = prior.getStartNodeId();
		this.data = data;
		this.dataModel = dataModel;
		this.param = param;
		this.paramModel = paramModel;
	}

	@SuppressWarnings("unchecked")
	FiberTask(DataStream s, Map<String, Object> r) {
		super(s, r);
		Flow flow = s.getFiberFlow();
		this.fiber = flow.fromJson((Map<String, Object>) r.get("runtime"));
		this.fiber.setTransientProperty("$this", this);
		this.startNodeId = (String) r.get("startNodeId");
		// 设置调试器
		FiberUtil.prepareDebugger(fiber, s);
	}

	private static FlowRuntime createFiber(DataStream s, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data,
			long taskId, AbstractDataModel paramModel, Map<String, Object> param) {
		// The runtime is named after the task id and always starts from the single start node.
		FlowRuntime fiber = s.getFiberFlow().newInstance(String.valueOf(taskId));
		fiber.setStartup(new String[] { startNodeId });
		DataFlowNodeExecutionSync.setStartNode(fiber, startNodeId);

		// 设置开始节点需要的全局参数
		if (paramModel != null) {
			// Parameters are set before the data, so if both models share a variable name the data
			// wins.
			fiber.set(paramModel.getVariableName(), param);
		}
		fiber.set(dataModel.getVariableName(), data);
		// 设置输入数据摘要
		fiber.setProperty("input_digest", dataModel.digest(data));
		// 设置调试器
		FiberUtil.prepareDebugger(fiber, s);
		// The fiber counter goes up once for each runtime created here, and restored runtimes are
		// not counted.
		IscRuntimeInfo.get().incDataFlowFiberCount();
		return fiber;
	}

	public synchronized FlowRuntime getFlowRuntime() {
		FlowRuntime f = fiber;
		// Synchronized so that concurrent callers create only one runtime, and the back-reference
		// is attached at that moment.
		if (f == null) {
			this.fiber = f = createFiber(getStream(), startNodeId, dataModel, data, getId(), paramModel, param);
			f.setTransientProperty("$this", this);
		}
		return f;
	}

	public String innerGetContextDigest() {
		// Returns the digest that createFiber stored when the runtime was built.
		return (String) getFlowRuntime().getProperty("input_digest");
	}

	public String getStartNodeId() {
		return this.startNodeId;
	}

	public void close() {

	}

	@Override
	protected void innerToJson(Map<String, Object> r) {
		FlowRuntime f = getFlowRuntime();
		r.put("runtime", f.toJson());
		r.put("startNodeId", startNodeId);
	}

	protected void doJob() {
		FlowRuntime f = getFlowRuntime();
		try {
			f.resume();
			// A closed runtime becomes Stopped if setStopped marked it, and Success otherwise, and
			// both outcomes add to the completion count. A runtime that is still open leaves the
			// task Waiting.
			if (f.isClosed()) {
				if (D.x(f.getProperty("is_stopped"))) {
					setState(State.Stopped);
				} else {
					setState(State.Success);
				}
				IscRuntimeInfo.get().incDataFlowFiberCompleteCount();
			} else {
				setState(State.Waiting);
			}
		} catch (Throwable e) {
			// A cancellation is not counted as a failure, and every error is rethrown to the
			// caller.
			if (!(e instanceof TaskCancelException)) {
				getStream().getCounter().incFailedCount();
			}
			throw e;
		}
	}

	public void setStopped() {
		FlowRuntime f = getFlowRuntime();
		f.setProperty("is_stopped", Boolean.TRUE);
	}

	void registerFailedNode(Execution e) {
		Set<String> failedNodes = innerGetFailedNodes();
		failedNodes.add(e.getDefine().getId());
	}

	void unregisterFailedNode(Execution e) {
		Set<String> failedNodes = innerGetFailedNodes();
		failedNodes.remove(e.getDefine().getId());
	}

	public Set<String> getFailedNodes() {
		Set<String> s = innerGetFailedNodes();
		// Returns a read-only view, so later register and unregister calls show through it. An
		// empty set returns the shared empty set instead.
		return s.isEmpty() ? Collections.<String> emptySet() : Collections.unmodifiableSet(s);
	}

	@SuppressWarnings("unchecked")
	private Set<String> innerGetFailedNodes() {
		FlowRuntime fiber = getFlowRuntime();
		Set<String> failedNodes = (Set<String>) fiber.getProperty("failed_nodes");
		// The failed_nodes set is created on first access and stored on the runtime, so register
		// and unregister calls keep changing that same set.
		if (failedNodes == null) {
			failedNodes = new HashSet<String>();
			fiber.setProperty("failed_nodes", failedNodes);
		}
		return failedNodes;
	}

	@Override
	public boolean isResumeable() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getParams() {
		FlowRuntime fiber = getFlowRuntime();
		Node node = fiber.getFlow().getNode(startNodeId);
		Resource res = DataFlowParser.getResource(node);
		// The parameters are whatever sits under the output variable of the start node's resource.
		// Only event models and data handlers are supported, and any other resource type throws.
		if (res instanceof AbstractEventModel) {
			String var = ((AbstractEventModel) res).getOutput().getVariableName();
			return (Map<String, Object>) fiber.getRootExecution().get(var);
		} else if (res instanceof DataHandler) {
			String var = ((DataHandler) res).getOutput().getVariableName();
			return (Map<String, Object>) fiber.getRootExecution().get(var);
		} else {
			throw new UnsupportedOperationException(String.valueOf(res));
		}
	}

	public static FiberTask getCurrentTask(Execution e) {
		return (FiberTask) e.getRuntime().getTransientProperty("$this");
	}

	public static FiberTask getCurrentTask(FlowRuntime fiber) {
		return (FiberTask) fiber.getTransientProperty("$this");
	}

	/**
	 * Counters are kept per node, keyed by the id of the node the execution is running.
	 */
	public static void incOmmitedCount(Execution e) {
		FiberTask task = getCurrentTask(e.getRuntime());
		String nodeId = e.getDefine().getId();
		task.getStream().getNodeCounter(nodeId).incOmmitedCount();
	}

	public static void incLeapOverCount(Execution e) {
		FiberTask task = getCurrentTask(e.getRuntime());
		String nodeId = e.getDefine().getId();
		task.getStream().getNodeCounter(nodeId).incLeapOverCount();
	}

	public static void incCompletedCount(Execution e) {
		FiberTask task = getCurrentTask(e.getRuntime());
		String nodeId = e.getDefine().getId();
		task.getStream().getNodeCounter(nodeId).incCompletedCount();
	}

	public static void stopCurrentFiber(Execution e) {
		// A null execution is ignored.
		if (e != null) {
			DataFlowNodeExecutionSync.stop(e, false);
		}
	}
}
