/*
 * Base class for one schedulable unit of work in a data stream, with an id, a state and a stage
 * guarded by the object's monitor. run() switches Ready to Running, calls the subclass's doJob and
 * records any failure. It then returns a still-Running task to Ready, closes the task if its state
 * is closed, and writes the error log and trace. The static helpers put batched fiber tasks back
 * on the work area's ready queue.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public abstract class DataTask implements Comparable<DataTask> {
	private long id;
	private State state;
	private DataStream stream;
	/**
	 * Derived tasks get the prior stage plus one, and compareTo orders higher stages ahead of
	 * lower ones.
	 */
	private int stage;

	private transient Throwable error;
	/**
	 * Set only while the task is Running, and only once until takeOnRelease clears it.
	 */
	private volatile OnRelease onRelease;

	/**
	 * Only Terminated, Success and Stopped are closed. Failed is not, so setState can still change
	 * it.
	 */
	public enum State {
		Ready, Running, Blocked, Waiting, Failed, Terminated {
			@Override
			public boolean isClosed() {
				return true;
			}
		},

		Success {
			@Override
			public boolean isClosed() {
				return true;
			}
		},

		Stopped {
			@Override
			public boolean isClosed() {
				return true;
			}
		},;

		public boolean isClosed() {
			return false;
		}
	}

	public interface OnRelease {
		void doSomething();
	}

	// 新创建的任务
	protected DataTask(DataStream stream) {
		this.stream = stream;
		// Every constructor except the JSON one draws a fresh id from the work area's task
		// sequence.
		this.id = stream.getWorkArea().incTaskSequence();
		this.state = State.Ready;
		this.stage = 0;
	}

	// 指定阶段的任务
	protected DataTask(DataStream stream, int stage) {
		this.stream = stream;
		this.id = stream.getWorkArea().incTaskSequence();
		this.state = State.Ready;
		this.stage = stage;
	}

	// 派生任务
	protected DataTask(DataStream stream, DataTask prior) {
		this.stream = stream;
		this.id = stream.getWorkArea().incTaskSequence();
		this.state = State.Ready;
		this.stage = prior.stage + 1;
	}

	/**
	 * Restores id, state and stage from the keys toJson writes, drawing no new id; an unknown
	 * state name makes valueOf throw.
	 */
	protected DataTask(DataStream stream, Map<String, Object> json) {
		this.stream = stream;
		this.id = D.l(json.get("id"));
		this.state = State.valueOf(D.s(json.get("state")));
		this.stage = D.i(json.get("stage"));
	}

	public final synchronized Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("state", state);
		json.put("stage", stage);
		json.put("type", this.getClass().getName());
		innerToJson(json);
		return json;
	}

	public Throwable getError() {
		return error;
	}

	public final DataStream getStream() {
		return stream;
	}

	public int getStage() {
		return stage;
	}

	public final long getId() {
		return id;
	}

	public final synchronized State getState() {
		return state;
	}

	public final synchronized boolean isRunning() {
		return State.Running == state;
	}

	public final synchronized boolean isReady() {
		return State.Ready == state;
	}

	/**
	 * Ignored once the state is closed, so a Terminated or Success task cannot become Failed.
	 */
	protected final synchronized void setState(State state) {
		if (!this.state.isClosed()) {
			this.state = state;
		}
	}

	/**
	 * Unlike setState, this ignores isClosed; with no originals it returns false.
	 */
	protected synchronized boolean compareAndSetState(State state, State... originals) {
		for (State original : originals) {
			if (this.state == original) {
				this.state = state;
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses only while Running; any other state, closed ones included, becomes Terminated.
	 */
	protected synchronized boolean tryTerminate() {
		if (state == State.Running) {
			return false;
		}
		this.state = State.Terminated;
		return true;
	}

	public synchronized void setOnRelease(OnRelease r) {
		if (state != State.Running) {
			throw new RuntimeException(this + " is not running.");
		}
		if (onRelease != null) {
			throw new RuntimeException(this + "'s onRelease is set.");
		}
		this.onRelease = r;
	}

	/**
	 * Hands the callback over once and never returns null, substituting a no-op when none is set.
	 */
	public synchronized OnRelease takeOnRelease() {
		OnRelease r = this.onRelease;
		onRelease = null;
		return r != null ? r : new DataTask.OnRelease() {
			@Override
			public void doSomething() {
			}
		};
	}

	@Override
	public final synchronized String toString() {
		return this.getClass().getSimpleName() + "." + id + "." + state;
	}

	/**
	 * The cancel check comes before the Ready-to-Running switch, so a cancelled task never reaches
	 * doJob. A task that is not Ready skips doJob but still gets postHandle.
	 */
	public final void run() {
		ConnectionManager.pushResLicense(getStream().hasLicense());
		try {
			SignalManager.checkCancelSignal();

			if (compareAndSetState(State.Running, State.Ready)) {
				doJob();
			}

		} catch (Throwable error) {
			handleError(error);
		} finally {
			ConnectionManager.popResLicense();

			postHandle();
		}
	}

	/**
	 * Cancellation marks the task Terminated and is rethrown after run's finally block. Other
	 * errors set the state to Failed, are stored in error and are not rethrown.
	 */
	private void handleError(Throwable error) {
		this.error = error;
		if (error instanceof TaskCancelException) {
			setState(State.Terminated);
			throw (TaskCancelException) error;
		} else {
			setState(State.Failed);
		}
	}

	private void postHandle() {
		try {
			// A task still Running after doJob goes back to Ready for another turn. A Failed task
			// stays Failed and is not closed.
			compareAndSetState(State.Ready, State.Running);
			// 任务已关闭时释放资源
			if (getState().isClosed()) {
				close();
			}
		} finally {
			saveErrorLog();
			saveTaskTrace(this);
		}
	}

	/**
	 * Writes a trace row only for closed tasks of a stream that logs at level ALL.
	 */
	static void saveTaskTrace(DataTask t) {
		if (t.getState().isClosed() && t.stream.getLoggerLevel() == LoggerLevel.ALL) {
			DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream_trace");
			trace.set("state", t.getState().toString());
			trace.set("type", t.getClass().getSimpleName());
			trace.set("time", new Timestamp(System.currentTimeMillis()));
			trace.set("data_stream", t.stream.getId());
			trace.set("data", StringUtil.trim(t.getContextDigest(), 80));
			trace.set("data_tag", Json.toString(t.toJson()));
			SaveServiceHelper.save(new DynamicObject[] { trace });
		}
	}

	/**
	 * Each open task is made ready, and its execution is first resumed with inject if the
	 * application had started. A failed inject throws and leaves later items untouched.
	 */
	protected static final void resumeBatch(DataStream stream, List<AbstractBatchApplication.Data> batch) {
		WorkArea workArea = stream.getWorkArea();
		for (AbstractBatchApplication.Data d : batch) {
			FiberTask task = d.getTask();
			if (task.getState().isClosed()) {
				continue;// 跳过已关闭任务
			}
			FlowRuntime runtime = task.getFlowRuntime();
			String executionId = d.getExecutionId();
			Execution e = runtime.getExecution(executionId);
			if (!e.isAppStarted()) {// 应用未开始，直接放回就绪队列
				workArea.moveToReady(task);
				continue;
			}
			if (runtime.inject(executionId, null)) {
				workArea.moveToReady(task);
				continue;
			}
			throw new IscBizException(
					ResManager.loadKDString("不可能的错误，唤醒数据线任务失败。", "WorkArea_4", "isc-iscx-platform-core", new Object[0]));
		}
	}

	protected static final void appFailed(DataStream stream, List<AbstractBatchApplication.Data> batch,
			Throwable error) {
		WorkArea workArea = stream.getWorkArea();
		for (AbstractBatchApplication.Data d : batch) {
			FiberTask task = d.getTask();
			if (task.getState().isClosed()) {
				continue;// 跳过已关闭任务
			}
			FlowRuntime runtime = task.getFlowRuntime();
			String executionId = d.getExecutionId();
			Execution e = runtime.getExecution(executionId);

			if (!e.isAppStarted()) {// 应用未开始，直接放回就绪队列
				workArea.moveToReady(task);
				continue;
			}

			// Unlike resumeBatch, a started execution is told the application failed before the
			// task is made ready.
			e.appFailed(error);
			workArea.moveToReady(task);
		}
	}

	/**
	 * Never throws: a failing digest is replaced by the error's cascade message.
	 */
	public final String getContextDigest() {
		try {
			return innerGetContextDigest();
		} catch (Throwable e) {
			return StringUtil.getCascadeMessage(e);
		}
	}

	protected abstract String innerGetContextDigest();

	protected abstract void innerToJson(Map<String, Object> json);

	/**
	 * 由子类实现，执行实际业务。 只在任务状态从就绪转为运行时调用。
	 */
	protected abstract void doJob();

	/**
	 * 如果处理结束，释放自己所占用的资源，如连接等
	 */
	public abstract void close();

	public abstract boolean isResumeable();

	/**
	 * Stage 2 id 9 against stage 1 id 3 gives Integer.compare(1, 2) = -1, so the higher stage
	 * orders first; equal stages fall back to ascending id.
	 */
	@Override
	public final int compareTo(DataTask o) {
		int c = Integer.compare(o.stage, this.stage);
		if (c != 0) {
			return c;
		}
		return Long.compare(id, o.id);
	}

	private void saveErrorLog() {
		if (error == null) {
			return;
		}

		Util.saveErrorLog(stream.getId(), error, this);
	}

	protected final void enqueue(FiberTask job) {
		getStream().getWorkArea().enqueue(job);
	}

}
