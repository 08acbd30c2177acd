/*
 * Shared stateless listener that delegates entirely to SignalManager.checkCancelSignal, so any
 * reaction to a cancel is decided there, before the node's work begins.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * ON_READY of a handler node: a cancelled stream stops before the node runs.
 */
public final class FiberNodeCheckCancelSignalListener implements Listener {
	public static final Listener L = new FiberNodeCheckCancelSignalListener();

	private FiberNodeCheckCancelSignalListener() {
	}

	@Override
	public void execute(Execution e) {
		SignalManager.checkCancelSignal();
	}
}
