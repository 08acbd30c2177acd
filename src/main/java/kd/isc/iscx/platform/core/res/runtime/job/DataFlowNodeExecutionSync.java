/*
 * Flow synchronizer shared by all fiber nodes. Before a node starts, it may count a leap-over and
 * attaches the debugger; after the node ends, it detaches. The static stop ends a fiber from
 * inside a node and updates both the node and stream counters. setStartNode stores the property
 * that beforeStart compares with, so it has to be set on the runtime before the fiber runs.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Synchronizer;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

/**
 * Node synchronizer of every fiber node: the start node of a fiber that does not start at the event
 * node is counted as leapt over; debug breakpoints are attached while the node runs.
 */
public final class DataFlowNodeExecutionSync implements Synchronizer {
	public static final DataFlowNodeExecutionSync IMPL = new DataFlowNodeExecutionSync();

	private DataFlowNodeExecutionSync() {
	}

	@Override
	public void beforeStart(Execution e) {
		String nodeId = e.getDefine().getId();
		// Counts only the fiber's first execution (no prior id) when it sits at the stored start
		// node. For example, start_node "4" counts once when node 4 opens the fiber, while
		// start_node "1" never counts.
		if (e.getPriorId() == null && nodeId.equals(e.getRuntime().getProperty("start_node")) && !"1".equals(nodeId)) {
			FiberTask.incLeapOverCount(e);
		}
		FiberUtil.attachBreakpoint(e);
	}

	@Override
	public void afterEnd(Execution e) {
		FiberUtil.detachBreakpoint(e);
	}

	/**
	 * Ends the current fiber at this node, no other branch continues: completed (its row was handed
	 * on) or omitted (filtered out; the fiber task ends Stopped).
	 */
	public static void stop(Execution e, boolean completed) {
		FiberTask task = FiberTask.getCurrentTask(e);
		if (task != null) {
			if (completed) {
				FiberTask.incCompletedCount(e);
				task.getStream().getCounter().incCompletedCount();
			} else {
				FiberTask.incOmmitedCount(e);
				task.getStream().getCounter().incOmmittedCount();
				task.setStopped();
			}
		}
		// Both the current execution and the root execution are stopped, so no parallel branch of
		// the fiber goes on; a missing task only skips the counting.
		e.stop();
		e.getRuntime().getRootExecution().stop();
	}

	public static void setStartNode(FlowRuntime fiber, String startNodeId) {
		fiber.setProperty("start_node", startNodeId);
	}
}
