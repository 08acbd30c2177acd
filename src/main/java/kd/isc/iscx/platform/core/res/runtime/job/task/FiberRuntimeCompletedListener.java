/*
 * Shared stateless listener that adds one to the completed count of the current fiber's stream;
 * DataFlowNodeExecutionSync.stop adds to the same counter when it ends a fiber as completed.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * ON_COMPLETED of an End node: the fiber completed.
 */
public final class FiberRuntimeCompletedListener implements Listener {
	public static final Listener L = new FiberRuntimeCompletedListener();

	private FiberRuntimeCompletedListener() {
	}

	@Override
	public void execute(Execution e) {
		FiberTask.getCurrentTask(e).getStream().getCounter().incCompletedCount();
	}
}
