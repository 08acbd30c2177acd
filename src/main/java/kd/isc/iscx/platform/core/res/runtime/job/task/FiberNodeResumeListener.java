/*
 * Shared stateless listener that undoes the registration made by FiberNodeSuspendListener, so a
 * resumed node leaves its fiber task's failed-node record.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * ON_RESUMED: the node is no longer a failed node of its fiber.
 */
public final class FiberNodeResumeListener implements Listener {
	public static final Listener L = new FiberNodeResumeListener();

	private FiberNodeResumeListener() {
	}

	@Override
	public void execute(Execution e) {
		FiberTask.getCurrentTask(e).unregisterFailedNode(e);
	}
}
