/*
 * Shared stateless listener that adds one to the stream-level terminated count, which getState and
 * the context digest report alongside total, success and ommitted.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * Root ON_TERMINATED: the fiber was terminated.
 */
public final class FiberRuntimeTerminatedListener implements Listener {
	public static final Listener L = new FiberRuntimeTerminatedListener();

	private FiberRuntimeTerminatedListener() {
	}

	@Override
	public void execute(Execution e) {
		FiberTask.getCurrentTask(e).getStream().getCounter().incTerminatedCount();
	}
}
