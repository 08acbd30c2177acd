/*
 * Shared stateless listener. A suspended execution carrying the batch_task_ready property is
 * waiting for its batch and is skipped; any other is registered with its fiber task until a resume
 * removes it.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * ON_SUSPENED: a node parked for another reason than a batch counts as a failed node of its fiber.
 */
public final class FiberNodeSuspendListener implements Listener {
	public static final Listener L = new FiberNodeSuspendListener();

	private FiberNodeSuspendListener() {
	}

	@Override
	public void execute(Execution e) {
		if (e.getProperty("batch_task_ready") == null) {
			FiberTask.getCurrentTask(e).registerFailedNode(e);
		}
	}
}
