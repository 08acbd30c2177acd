/*
 * Thread-safe per-stream fiber tallies, each an AtomicInteger, so fibers can update them
 * concurrently.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fiber statistics of one data stream: total, completed, omitted, terminated and failed fibers.
 */
public final class DataFiberCounter {

	private final AtomicInteger total = new AtomicInteger();
	private final AtomicInteger completed = new AtomicInteger();
	private final AtomicInteger ommitted = new AtomicInteger();
	private final AtomicInteger terminated = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();

	public DataFiberCounter() {
	}

	/**
	 * The argument order puts terminated before ommitted; failed is not restored and starts at
	 * zero.
	 */
	public DataFiberCounter(int total, int completed, int terminated, int ommitted) {
		this.total.set(total);
		this.completed.set(completed);
		this.terminated.set(terminated);
		this.ommitted.set(ommitted);
	}

	public int getTotalCount() {
		return total.get();
	}

	public int getCompletedCount() {
		return completed.get();
	}

	public int getOmmittedCount() {
		return ommitted.get();
	}

	public int getTerminatedCount() {
		return terminated.get();
	}

	public int getFailedCount() {
		return failed.get();
	}

	public void incTotalCount() {
		total.incrementAndGet();
	}

	/**
	 * Adds n at once, such as when a stream starts several fibers together.
	 */
	public void incTotalCount(int n) {
		total.addAndGet(n);
	}

	public void incCompletedCount() {
		completed.incrementAndGet();
	}

	public void incOmmittedCount() {
		ommitted.incrementAndGet();
	}

	public void incTerminatedCount() {
		terminated.incrementAndGet();
	}

	public void incFailedCount() {
		failed.incrementAndGet();
	}
}
