/*
 * Base for batch nodes. invoke does no data work: it marks the execution and registers a release
 * hook that hands the fiber task to WorkArea. Subclasses implement doBatch, which receives a Data
 * entry per fiber holding its task, execution id, input map and output map. Those maps are changed
 * in place for the fibers.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Application of a batch node. invoke only parks the fiber (the node's callback is
 * BatchSupportable.WAIT_FOR_BATCH_TASK); once the fiber task is released as Waiting it joins the
 * node's BatchTask, which later calls doBatch for all its fibers and resumes them.
 */
public abstract class AbstractBatchApplication implements Application {
	private final DataHandler res;
	/**
	 * The batch limit, kept for subclasses and for whoever builds the batches.
	 */
	protected final int batchSize;

	protected AbstractBatchApplication(DataHandler res, int batchSize) {
		this.res = res;
		this.batchSize = batchSize;
	}

	public DataHandler getDataHandler() {
		return res;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// 等待加入批处理任务，任务释放时（已为 Waiting 状态）由 WorkArea 加入
		e.setProperty("batch_task_ready", "false");
		final FiberTask task = FiberTask.getCurrentTask(e);
		// The hook captures this fiber's task and runs only when the task is released, not during
		// invoke itself.
		task.setOnRelease(new DataTask.OnRelease() {
			@Override
			public void doSomething() {
				WorkArea.handleWaitingTask(task);
			}
		});
	}

	/**
	 * stream is null in a test run.
	 */
	public abstract void doBatch(DataStream stream, List<Data> batch);

	/**
	 * One fiber's share of a batch; output may be null or the same map as input, and subclasses
	 * such as DataFilterXApplication handle both.
	 */
	public static class Data {
		private final FiberTask task;
		private final String executionId;
		private final Map<String, Object> input;
		private final Map<String, Object> output;

		public Data(FiberTask task, String executionId, Map<String, Object> input, Map<String, Object> output) {
			this.task = task;
			this.executionId = executionId;
			this.input = input;
			this.output = output;
		}

		public FiberTask getTask() {
			return task;
		}

		public String getExecutionId() {
			return executionId;
		}

		public Map<String, Object> getInput() {
			return input;
		}

		public Map<String, Object> getOutput() {
			return output;
		}
	}
}
