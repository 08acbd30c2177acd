/*
 * Shared stateless listener that passes the execution to FiberTask.incCompletedCount, the same
 * call DataFlowNodeExecutionSync.stop makes when it ends a fiber as completed.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * ON_COMPLETED of a node: counts the node as completed.
 */
public final class FiberNodeCompletedListener implements Listener {
	public static final Listener L = new FiberNodeCompletedListener();

	private FiberNodeCompletedListener() {
	}

	@Override
	public void execute(Execution e) {
		FiberTask.incCompletedCount(e);
	}
}
