/*
 * Groups the fiber tasks that reach one batch node and runs that node's batch application over all
 * of them in a single call. Fibers can be added only while the task is Blocked. doJob turns each
 * fiber's root-execution input and output variables into one Data item, runs the application,
 * copies outputs back into the fibers, and resumes them through resumeBatch. Any failure is passed
 * to appFailed together with the fibers, and the task ends Stopped. innerToJson writes the task's
 * state, and the package-private constructor rebuilds it, leaving each fiber to be looked up later
 * by its id.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class BatchTask extends DataTask {

	private String nodeId;
	private String nodeTitle;
	private int batchSize;
	/**
	 * Maps each fiber task id to a pair of the fiber task and an execution id. After a restore
	 * from JSON the fiber half is null, and prepareBatch and collectFiberTasks look the fiber up
	 * in the stream by its id.
	 */
	private Map<Long, Pair<FiberTask, String>> fibers = new HashMap<Long, Pair<FiberTask, String>>();

	private AbstractBatchApplication app;
	private AbstractDataModel input;
	private AbstractDataModel output;

	public BatchTask(DataStream s, int max, String nodeId, FiberTask prior) {
		// The stage is the larger of the prior fiber's stage plus one and 1999999999, so it never
		// falls below that floor.
		super(s, Math.max(prior.getStage() + 1, 1999999999));
		// Clamps the size to the range from 1 up to the data flow's limit: max 500 with a limit of
		// 200 gives 200, and max 0 gives 1.
		batchSize = Math.max(1, Math.min(max, s.getDataFlow().getMaxBatchSize()));
		this.nodeId = nodeId;
		this.nodeTitle = s.getFiberFlow().getNode(nodeId).getTitle();

		Node node = s.getFiberFlow().getNode(nodeId);
		app = (AbstractBatchApplication) node.getApplication();

		input = app.getDataHandler().getInput();
		output = app.getDataHandler().getOutput();

		// Starting Blocked is what lets appendFiberTask accept fibers, because it rejects them in
		// every other state.
		setState(State.Blocked);
	}

	@SuppressWarnings("unchecked")
	BatchTask(DataStream s, Map<String, Object> r) {
		super(s, r);
		batchSize = D.i(r.get("batch_size"));
		nodeId = D.s(r.get("node_id"));
		nodeTitle = s.getFiberFlow().getNode(nodeId).getTitle();
		// Each stored fiber value is either a map holding the execution id under "value" or the
		// execution id as a plain string, and both forms are handled.
		Map<Object, Object> m = (Map<Object, Object>) r.get("fibers");
		fibers = new HashMap<Long, Pair<FiberTask, String>>(m.size());
		for (Entry<Object, Object> e : m.entrySet()) {
			Object p = e.getValue();
			if (p instanceof Map) {
				fibers.put(D.l(e.getKey()), new Pair<FiberTask, String>(null, (String) ((Map<String, Object>) p).get("value")));
			} else {
				fibers.put(D.l(e.getKey()), new Pair<FiberTask, String>(null, (String) p));
			}
		}

		app = (AbstractBatchApplication) s.getFiberFlow().getNode(nodeId).getApplication();
		input = app.getDataHandler().getInput();
		output = app.getDataHandler().getOutput();
	}

	@Override
	protected void innerToJson(Map<String, Object> r) {
		r.put("batch_size", batchSize);
		r.put("node_id", nodeId);
		r.put("fibers", fibers);
	}

	@Override
	public boolean isResumeable() {
		return true;
	}

	public synchronized void appendFiberTask(FiberTask t, String executionId) {
		State state = getState();
		if (State.Blocked == state) {
			// putIfAbsent returns null only for a new id, so adding the same fiber id twice
			// throws. The method is synchronized so that concurrent appends and the state check do
			// not race.
			if (fibers.putIfAbsent(t.getId(), new Pair<FiberTask, String>(t, executionId)) == null) {
				return;
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("重复添加子任务（%s）", "BatchTask_5", "isc-iscx-platform-core", new Object[0]), t.getId()));
			}
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("当前任务状态（%s）禁止添加子任务。", "BatchTask_6", "isc-iscx-platform-core", new Object[0]), state));
		}
	}

	@SuppressWarnings("unchecked")
	public String innerGetContextDigest() {
		String varName = input.getVariableName();
		StringBuilder sb = new StringBuilder(1024);
		sb.append(app.getDataHandler().getName()).append(" : ");
		// Looks each fiber up in the stream by id and digests its input variable, so it works on a
		// task restored from JSON.
		for (Long id : fibers.keySet()) {
			FiberTask f = getStream().getFiberTask(id);
			String s = input.digest((Map<String, Object>) f.getFlowRuntime().get(varName));
			sb.append(s).append("; ");
		}
		return sb.toString();
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getFiberCount() {
		return fibers.size();
	}

	public String getNodeId() {
		return this.nodeId;
	}

	/** 处理批量数据 */
	protected void doJob() {
		List<Data> batch = null;
		try {
			batch = prepareBatch();
			// 开始处理
			doBatch(batch);
			// 更新输出
			setOutputData(batch);
			// 唤醒流程
			resumeBatch(getStream(), batch);
			// 任务结束
			setState(State.Success);
		} catch (Throwable error) {// 出错了
			// If prepareBatch threw, batch is still null, and collectFiberTasks builds entries
			// without input or output so that every fiber is still reported.
			appFailed(getStream(), batch != null ? batch : collectFiberTasks(), error);
			// 任务已停止
			setState(State.Stopped);
		}
	}

	private void doBatch(List<Data> batch) {
		long startTime = System.currentTimeMillis();
		try {
			app.doBatch(getStream(), batch);
		} catch (Throwable e) {
			throw wrapError(e, batch);
		} finally {
			// Elapsed time is recorded in finally, so failed batches are counted against the node
			// too.
			getStream().addElapsedTime(nodeId, startTime);
		}
	}

	private DataFlowException wrapError(Throwable e, List<Data> batch) {
		// A DataFlowException is passed through unchanged, while any other error is wrapped with
		// the node id, its title and every item's input.
		if (e instanceof DataFlowException) {
			return (DataFlowException) e;
		}
		String nodeTitle = getStream().getFiberFlow().getNode(nodeId).getTitle();
		List<Map<String, Object>> data = getInputData(batch);
		return new DataFlowException(nodeId, nodeTitle, input, data, e);
	}

	private static List<Map<String, Object>> getInputData(List<Data> batch) {

		List<Map<String, Object>> input = new ArrayList<Map<String, Object>>(batch.size());
		for (Data data : batch) {
			input.add(data.getInput());
		}
		return input;
	}

	private void setOutputData(List<Data> batch) {

		String inputVar = input.getVariableName();
		String outputVar = output.getVariableName();
		// When both models use the same variable name, nothing is written back and each root
		// execution keeps the map already stored under that name.
		if (!inputVar.equals(outputVar)) {
			for (Data d : batch) {
				d.getTask().getFlowRuntime().getRootExecution().set(outputVar, d.getOutput());
			}
		}
	}

	private List<Data> prepareBatch() {

		String inputVar = input.getVariableName();
		String outputVar = output.getVariableName();
		List<Data> list = new ArrayList<Data>(fibers.size());
		for (Entry<Long, Pair<FiberTask, String>> t : fibers.entrySet()) {
			Pair<FiberTask, String> p = t.getValue();
			FiberTask f = p.getKey();
			// A null fiber means the task was rebuilt from JSON, so the fiber is fetched from the
			// stream by id.
			if (f == null) {
				f = getStream().getFiberTask(t.getKey());
			}

			Execution root = f.getFlowRuntime().getRootExecution();
			Map<String, Object> in = getInput(root, inputVar);
			Map<String, Object> out = getOutput(root, outputVar);
			list.add(new Data(f, p.getValue(), in, out));
		}
		return list;
	}

	private List<Data> collectFiberTasks() {
		List<Data> list = new ArrayList<Data>(fibers.size());
		for (Entry<Long, Pair<FiberTask, String>> t : fibers.entrySet()) {
			Pair<FiberTask, String> p = t.getValue();
			FiberTask f = p.getKey();
			if (f == null) {
				f = getStream().getFiberTask(t.getKey());
			}
			list.add(new Data(f, p.getValue(), null, null));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getOutput(Execution root, String outputVar) {

		Map<String, Object> out = (Map<String, Object>) root.get(outputVar);
		// A missing output variable is replaced by an empty map narrowed to the output data type,
		// so the application always gets a non-null output.
		if (out == null) {
			out = output.getDataType().narrow(Collections.<String, Object>emptyMap());
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getInput(Execution root, String inputVar) {
		Map<String, Object> in = (Map<String, Object>) root.get(inputVar);
		// A null or empty input throws here, inside prepareBatch, so doJob reports the whole batch
		// through collectFiberTasks.
		if (in == null) {
			throw new DataFlowException(nodeId, nodeTitle, String.format(ResManager.loadKDString("输入数据未就绪，数据模型是：%s", "BatchTask_7", "isc-iscx-platform-core", new Object[0]), input.getName()));
		}
		if (in.isEmpty()) {
			throw new DataFlowException(nodeId, nodeTitle, String.format(ResManager.loadKDString("输入数据为空，数据模型是：%s", "BatchTask_8", "isc-iscx-platform-core", new Object[0]), input.getName()));
		}
		return in;
	}

	public void close() {

	}
}
