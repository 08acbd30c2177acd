// Stand-in for the platform: in-process counters of data-flow runs and fibers.
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

public class IscRuntimeInfo {
	private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();
	private final AtomicLong executeTotal = new AtomicLong();
	private final AtomicLong executeFailed = new AtomicLong();
	private final AtomicLong fibers = new AtomicLong();
	private final AtomicLong fibersCompleted = new AtomicLong();

	public static IscRuntimeInfo get() {
		return INSTANCE;
	}

	public void incDataFlowExecuteTotalCount() {
		executeTotal.incrementAndGet();
	}

	public void incDataFlowExecuteFailedCount() {
		executeFailed.incrementAndGet();
	}

	public void incDataFlowFiberCount() {
		fibers.incrementAndGet();
	}

	public void incDataFlowFiberCompleteCount() {
		fibersCompleted.incrementAndGet();
	}
}
