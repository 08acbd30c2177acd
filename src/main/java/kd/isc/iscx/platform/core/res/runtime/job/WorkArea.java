/*
 * Keeps the in-memory working set of tasks for one data stream and moves each task between a ready
 * queue, a running set and a pool of blocked batch tasks keyed by node id. Tasks come in through
 * enqueue, workers take them with dequeue and hand them back through release, which routes each
 * task by its state. Finished tasks leave the task map, blocked batches wait in the pool, and
 * failures and terminations set the flags that getDataStreamState reads. When the ready queue is
 * empty, dequeue forces every blocked batch to ready, and if no tasks remain it releases global
 * aggregation. Per-node counters and cached per-task JSON feed generateContextJson, which builds
 * the whole context as one JSON string.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.job.task.BatchTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

/**
 * 数据的工作区（队列、上下文）
 */
public final class WorkArea {
	/**
	 * Counter advanced by incTaskSequence and overwritten by setTaskSequence; generateContextJson
	 * writes it into the context JSON as a quoted string.
	 */
	private AtomicLong taskSequence = new AtomicLong(0);
	
	/**
	 * Per-node statistics, created on first use by getNodeCounter or put in by addNodeCounter; a
	 * concurrent map, so both work without the instance lock.
	 */
	private final ConcurrentHashMap<String, NodeCounter> nodeCounters = new ConcurrentHashMap<>();
	/**
	 * Live FiberTask count per start node. Keys are filled in by the constructor from the fiber
	 * flow's nodes, so a FiberTask's start node must be one of them, or the counter lookup returns
	 * null.
	 */
	private final Map<String, AtomicInteger> fiberTaskCounters = new HashMap<>(128);
	/**
	 * Total of live FiberTasks across all start nodes, compared against capacity in isFull.
	 */
	private final AtomicInteger fiberTaskCount = new AtomicInteger(0);
	/**
	 * 按 taskId 保存的任务: taskId -> DataTask
	 */
	private final Map<Long, DataTask> dataTasks = new LinkedHashMap<>();
	/**
	 * 运行中的任务
	 */
	private final Set<DataTask> runningTaskPool = new HashSet<>(128);
	/**
	 * 可执行的任务队列
	 */
	private final DataTaskQueue readyTaskQueue;
	/**
	 * 阻塞状态的任务，即 {@link BatchTask}
	 * nodeId -> BatchTask
	 */
	private final Map<String, BatchTask> blockedBatchTaskPool = new HashMap<>(128);
	/**
	 * taskId -> JSON 映射
	 */
	private final Map<Long, String> jsonBuffer = new HashMap<>();
	/**
	 * 数据流
	 */
	private final DataStream stream;
	private final int capacity, maxThreads;
	/**
	 * running is cleared only by resetRunning; failed and terminated are never cleared once set.
	 */
	private boolean running = false, failed = false, terminated = false;

	WorkArea(DataStream stream) {
		this.stream = stream;
		DataFlowDefine dataFlow = stream.getDataFlow();
		// 调试模式下单线程执行
		if (FiberUtil.isDebug(stream)) {
			this.maxThreads = 1;
		} else {
			this.maxThreads = Math.max(1, dataFlow.getMaxThreads());
		}
		// Floor of 5: a configured work area size of 0 gives capacity 5, and 20 gives 20.
		this.capacity = Math.max(5, dataFlow.getWorkAreaSize());
		this.readyTaskQueue = new DataTaskQueue();
		for (String nodeId : dataFlow.getFiberFlow().getNodes().keySet()) {
			fiberTaskCounters.put(nodeId, new AtomicInteger(0));
		}
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * 是否运行中
	 */
	synchronized boolean isRunning() {
		return this.running;
	}

	/**
	 * 获取流程状态
	 */
	synchronized DataStreamState getDataStreamState() {
		// Checks run in priority order, so a running stream reports R even if it is also
		// terminated or failed.
		if (this.running) {
			return DataStreamState.R;
		}
		if (this.terminated) {
			return DataStreamState.X;
		}
		if (this.failed) {// 有失败的任务
			// Example: a failed stream with 3 completed items is partial (P); with 0 completed it
			// is failed (F).
			if (stream.getCounter().getCompletedCount() > 0) {
				return DataStreamState.P;
			}
			return DataStreamState.F;
		}
		if (this.dataTasks.isEmpty()) {
			return DataStreamState.S;
		}
		return DataStreamState.U;
	}

	synchronized void setRunning() {
		this.running = true;
	}

	synchronized void terminate() {
		// Set before the cleanup, so any later enqueue call is silently ignored.
		this.terminated = true;
		readyTaskQueue.clear();
		blockedBatchTaskPool.clear();
		jsonBuffer.clear();
		Iterator<Entry<Long, DataTask>> i = dataTasks.entrySet().iterator();
		while (i.hasNext()) {
			DataTask t = i.next().getValue();
			// Tasks that refuse to terminate stay in dataTasks; only the removed ones have their
			// trace saved.
			if (t.tryTerminate()) {
				DataTask.saveTaskTrace(t);
				i.remove();
			}
		}
		// running turns false only if no task is running, ready or blocked at this point.
		resetRunning();
	}

	synchronized boolean resetRunning() {
		// Returns false only when this call has just cleared running; otherwise it returns the
		// current flag.
		if (running && runningTaskPool.isEmpty() && readyTaskQueue.isEmpty() && blockedBatchTaskPool.isEmpty()) {
			running = false;
			return false;
		}
		return running;
	}

	/**
	 * 按任务类型（FiberTask / 其他）统计各状态的任务数
	 */
	synchronized Pair<Map<DataTask.State, AtomicInteger>, Map<DataTask.State, AtomicInteger>> taskCount() {
		// Every state gets a zero counter first, so the get calls below never return null.
		Map<DataTask.State, AtomicInteger> fiberTaskStates = new HashMap<>(DataTask.State.values().length);
		Map<DataTask.State, AtomicInteger> otherTaskStates = new HashMap<>(DataTask.State.values().length);
		for (DataTask.State state : DataTask.State.values()) {
			fiberTaskStates.put(state, new AtomicInteger(0));
			otherTaskStates.put(state, new AtomicInteger(0));
		}
		for (DataTask job : dataTasks.values()) {
			if (job instanceof FiberTask) {
				fiberTaskStates.get(job.getState()).incrementAndGet();
			} else {
				otherTaskStates.get(job.getState()).incrementAndGet();
			}
		}
		return new Pair<>(fiberTaskStates, otherTaskStates);
	}

	synchronized int dataJobsCount() {
		return this.dataTasks.size();
	}

	synchronized int failedJobsCount() {
		int count = 0;
		for (DataTask job : this.dataTasks.values()) {
			if (job.getState() == DataTask.State.Failed) {
				count++;
			}
		}
		return count;
	}

	synchronized int readyJobsCount() {
		return this.readyTaskQueue.size();
	}

	synchronized void release(DataTask task) {
		// Order matters: the task is detached from the queue, its error is recorded, the counters
		// are reduced, the release hook runs, and only then is the task routed by its final state.
		this.readyTaskQueue.release(task);
		this.stream.setLastError(task.getError());
		this.decreaseFiberTaskCounter(task);
		task.takeOnRelease().doSomething();
		this.innerReleaseTask(task);
	}

	/**
	 * 释放任务
	 */
	private synchronized void innerReleaseTask(DataTask task) {
		// The cached JSON no longer matches the task's new state, so it is dropped and rebuilt on
		// the next snapshot.
		jsonBuffer.remove(task.getId());
		runningTaskPool.remove(task);
		DataTask.State state = task.getState();
		switch (state) {
		case Success:
		case Stopped:
			this.dataTasks.remove(task.getId());
			break;
		// A waiting task stays in dataTasks but in no queue until moveToReady or appendBatch picks
		// it up.
		case Waiting:
			break;
		case Blocked:
			this.blockedTaskEnqueue(task);
			break;
		case Ready:
			this.readyJobEnqueue(task);
			break;
		case Failed:
			// The failed task stays in dataTasks, so failedJobsCount sees it and
			// getDataStreamState never reports S.
			this.failed = true;
			break;
		case Terminated:
			this.dataTasks.remove(task.getId());
			this.terminated = true;
			break;
		default:
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("被释放的任务状态不合法，ID是：%1$s，任务类型是：%2$s，状态是：%3$s", "WorkArea_5", "isc-iscx-platform-core", new Object[0]),
							task.getId(), task.getClass().getSimpleName(), state));
		}
	}

	private void blockedTaskEnqueue(DataTask task) {
		if (task instanceof BatchTask) {
			BatchTask batch = (BatchTask) task;
			// One blocked batch per node; putting a second batch for the same node replaces the
			// first.
			this.blockedBatchTaskPool.put(batch.getNodeId(), batch);
		} else {
			throw new UnsupportedOperationException(task + " couldn't be blocked.");
		}
	}

	synchronized String generateContextJson() {
		// Only tasks without a cached entry are serialized; the others reuse their cached string.
		for (Entry<Long, DataTask> e : dataTasks.entrySet()) {
			if (!jsonBuffer.containsKey(e.getKey())) {
				jsonBuffer.put(e.getKey(), Json.toString(e.getValue().toJson()));
			}
		}

		// Result shape:
		// {"task_sequence":"7","counter":[...],"task":[...],"ga":...,"total":...,"success":...,"terminated":...,"ommitted":...}.
		StringBuilder json = new StringBuilder(512 * 1024);
		json.append('{');
		this.appendTaskSequence(json);
		json.append(',');
		this.appendCounters(json);// 节点统计
		json.append(',');
		this.appendTasks(json);// tasks
		json.append(",\"ga\":").append(Json.toString(stream.getGroupAggregationContext().toJson(), true));
		DataFiberCounter c = stream.getCounter();
		json.append(",\"total\":").append(c.getTotalCount());
		json.append(",\"success\":").append(c.getCompletedCount());
		/**
		 * 终止数
		 */
		json.append(",\"terminated\":").append(c.getTerminatedCount());
		/**
		 * 排除动作
		 */
		json.append(",\"ommitted\":").append(c.getOmmittedCount());
		json.append('}');
		return json.toString();
	}

	private void appendTaskSequence(StringBuilder json) {
		json.append('"').append("task_sequence").append('"').append(':').append('"').append(taskSequence.get()).append('"');
	}

	private void appendCounters(StringBuilder json) {
		// Counts fiber tasks that failed at each node. Example: two FiberTasks that both failed at
		// node n1 give n1 a failed value of 2.
		Map<String, Integer> failedNodes = new HashMap<>();
		for (DataTask t : dataTasks.values()) {
			if (t instanceof FiberTask) {
				for (String nodeId : ((FiberTask) t).getFailedNodes()) {
					failedNodes.put(nodeId, 1 + D.i(failedNodes.get(nodeId)));
				}
			}
		}

		json.append("\"counter\":");
		json.append('[');
		boolean first = true;
		for (Entry<String, NodeCounter> e : this.nodeCounters.entrySet()) {
			if (first) {
				first = false;
			} else {
				json.append(',');
			}

			String nodeId = e.getKey();
			NodeCounter c = e.getValue();
			json.append('{');
			json.append('"').append("id").append('"').append(':').append('"').append(nodeId).append('"');
			json.append(',');
			// Double quotes in the title become single quotes so they don't end the hand-built
			// JSON string.
			String nodeTitle = this.stream.getFiberFlow().getNode(nodeId).getTitle().replace('"', '\'');
			json.append('"').append("title").append('"').append(':').append('"').append(nodeTitle).append('"');
			json.append(',');
			json.append('"').append("elapsed").append('"').append(':').append(c.getTimeElapsed()).append(' ');
			json.append(',');
			json.append('"').append("completed").append('"').append(':').append(c.getCompletedCount()).append(' ');
			json.append(',');
			json.append('"').append("ommited").append('"').append(':').append(c.getOmmitedCount()).append(' ');
			json.append(',');
			json.append('"').append("leap_over").append('"').append(':').append(c.getLeapOverCount()).append(' ');
			json.append(',');
			json.append('"').append("failed").append('"').append(':').append(D.i(failedNodes.get(nodeId))).append(' ');
			json.append('}');
		}
		json.append(']');
	}

	private void appendTasks(StringBuilder json) {
		json.append('"').append("task").append('"').append(':');
		json.append('[');
		boolean first = true;
		// Entries come from jsonBuffer, which generateContextJson fills for every task just before
		// this call.
		for (String item : jsonBuffer.values()) {
			if (first) {
				first = false;
			} else {
				json.append(',');
			}
			json.append(item);
		}
		json.append(']');
	}

	boolean isFull() {
		// Not synchronized, because the count is atomic. With capacity 5, the area is full once 5
		// FiberTasks are live.
		return this.capacity <= this.fiberTaskCount.get();
	}

	/**
	 * 取出可执行的任务。
	 */
	synchronized DataTask dequeue() {
		DataTask job = readyTaskQueue.dequeue();
		if (job == null) {
			// With nothing ready, blocked batches are forced to ready even if they are not full.
			// The queue is then checked a second time.
			this.resumeBlockedTasks();
			this.tryReleaseGlobalAggr();
			job = readyTaskQueue.dequeue();
		}
		// The running set rejects a task already in it, so one task can't be handed out twice.
		if (job != null && !runningTaskPool.add(job)) {
			throw new IscBizException(job + " is Running.");
		}
		return job;
	}

	private synchronized void tryReleaseGlobalAggr() {
		// Global aggregation is released only after a clean run, and only once no task remains.
		if (this.terminated || this.failed) {
			return;
		}
		if (this.dataTasks.isEmpty()) {
			this.stream.getGroupAggregationContext().releaseGlobal();
		}
	}

	/**
	 * 放入一个就绪的任务到待执行的队列中。
	 */
	private synchronized void readyJobEnqueue(DataTask task) {
		if (task.getState() == DataTask.State.Ready) {
			readyTaskQueue.enqueue(task);
		} else {
			throw new IscBizException(task + " is " + task.getState() + ".");
		}
	}

	/**
	 * 放入任务到工作区。
	 */
	public synchronized void enqueue(DataTask t) {
		if (this.terminated) {
			return;
		}
		// Task ids must be unique within the work area; a duplicate throws before any counter
		// changes.
		if (this.dataTasks.containsKey(t.getId())) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("任务ID重复，ID是：%1$s，任务类型是：%2$s", "WorkArea_6", "isc-iscx-platform-core", new Object[0]), t.getId(),
							t.getClass().getSimpleName()));
		}
		// Counted for every FiberTask whatever its state. Waiting and other states are only
		// recorded in dataTasks, not queued.
		this.increaseFiberTaskCounter(t);
		this.dataTasks.put(t.getId(), t);
		if (t.getState() == DataTask.State.Ready) {
			this.readyJobEnqueue(t);
		} else if (t.getState() == DataTask.State.Blocked) {
			this.blockedTaskEnqueue(t);
		}
	}

	private void increaseFiberTaskCounter(DataTask t) {
		if (t instanceof FiberTask) {
			this.fiberTaskCount.incrementAndGet();
			String key = ((FiberTask) t).getStartNodeId();
			AtomicInteger counter = this.fiberTaskCounters.get(key);
			counter.incrementAndGet();
		}
	}

	int fiberTaskCount(String startNodeId) {
		AtomicInteger counter = this.fiberTaskCounters.get(startNodeId);
		return counter.get();
	}

	private void decreaseFiberTaskCounter(DataTask t) {
		// Only closed FiberTasks give back their slot, so a task released as Ready or Blocked
		// stays counted toward capacity.
		if (t.getState().isClosed() && t instanceof FiberTask) {
			this.fiberTaskCount.decrementAndGet();
			String key = ((FiberTask) t).getStartNodeId();
			AtomicInteger counter = this.fiberTaskCounters.get(key);
			counter.decrementAndGet();
		}
	}

	/**
	 * 移动任务状态到 Ready.
	 */
	synchronized void moveToReady(DataTask task) {
		task.setState(DataTask.State.Ready);
		this.readyJobEnqueue(task);
		// The state has changed, so the cached JSON is invalid.
		this.jsonBuffer.remove(task.getId());
		if (task instanceof BatchTask) {
			this.blockedBatchTaskPool.remove(((BatchTask) task).getNodeId());
		}
	}

	private synchronized void resumeBlockedTasks() {
		for (BatchTask t : this.blockedBatchTaskPool.values()) {
			// Every blocked batch is forced to Ready whatever its fiber count, and the pool is
			// emptied afterward.
			t.setState(DataTask.State.Ready);
			this.readyJobEnqueue(t);
			this.jsonBuffer.remove(t.getId());
		}
		this.blockedBatchTaskPool.clear();
	}

	NodeCounter getNodeCounter(String fiberNodeId) {
		NodeCounter c = this.nodeCounters.get(fiberNodeId);
		if (c == null) {
			// putIfAbsent followed by a re-read means two racing callers end up sharing the same
			// counter.
			this.nodeCounters.putIfAbsent(fiberNodeId, new NodeCounter(0, 0, 0L, 0));
			c = this.nodeCounters.get(fiberNodeId);
		}
		return c;
	}

	/*
	 * 释放资源
	 */
	synchronized void dispose() {
		// Close errors are swallowed so that every task still gets its close call.
		for (DataTask t : this.dataTasks.values()) {
			try {
				t.close();
			} catch (Throwable e) {
			}
		}
	}

	long incTaskSequence() {
		return this.taskSequence.incrementAndGet();
	}

	void setTaskSequence(long sequence) {
		this.taskSequence.set(sequence);
	}

	void addNodeCounter(String nodeId, NodeCounter c) {
		this.nodeCounters.put(nodeId, c);
	}

	protected synchronized void appendBatch(Execution e, int batchSize) {
		String nodeId = e.getDefine().getId();
		// Reuses the node's open batch. Otherwise a new one is created and enqueued; its state
		// decides whether it goes to the blocked pool.
		BatchTask batch = blockedBatchTaskPool.get(nodeId);
		if (batch == null) {
			FiberTask current = FiberTask.getCurrentTask(e);
			batch = new BatchTask(this.stream, batchSize, nodeId, current);
			this.enqueue(batch);
		}
		batch.appendFiberTask(FiberTask.getCurrentTask(e), e.getId());
		this.jsonBuffer.remove(batch.getId());
		// Marks the execution as placed in a batch. handleWaitingTask skips executions that aren't
		// marked "false", so a fiber is not appended twice.
		e.setProperty("batch_task_ready", "true");
		// Example with batchSize 32: appending the 32nd fiber moves the batch to Ready and out of
		// the blocked pool.
		if (batch.getFiberCount() >= batchSize) {// 已经满则移动到就绪状态
			this.moveToReady(batch);
		}
	}

	static void handleWaitingTask(DataTask task) {
		if (task instanceof FiberTask && task.getState() == DataTask.State.Waiting) {
			Execution e = ((FiberTask) task).getFlowRuntime().getLastExecution();
			if ("false".equals(e.getProperty("batch_task_ready"))) {
				DataStream stream = task.getStream();
				// Batch size is fixed here, regardless of the stream's settings.
				int batchSize = 32;
				stream.getWorkArea().appendBatch(e, batchSize);
			}
		}
	}

	synchronized FiberTask getFiberTask(Long fiberId) {
		// Returns null for an unknown id; a non-fiber task stored under that id causes a
		// ClassCastException.
		return (FiberTask) dataTasks.get(fiberId);
	}
}
