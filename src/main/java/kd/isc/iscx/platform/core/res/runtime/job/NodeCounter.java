/*
 * Holds one node's completed, ommited and leap-over counts and its summed elapsed milliseconds in
 * atomics, so concurrent fibers can update them without locks. Each field is read on its own, so
 * no two reads form a consistent snapshot. The constructor takes the values that
 * DataStream.restore reads from a saved context.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of one fiber node: elapsed time, completed, omitted and leap-over counts.
 */
public final class NodeCounter {

	private final AtomicInteger completed;
	private final AtomicInteger ommited;
	private final AtomicLong elapsed;
	private final AtomicInteger leapOver;

	public NodeCounter(int completed, int ommited, long elapsed, int leapOver) {
		this.completed = new AtomicInteger(completed);
		this.ommited = new AtomicInteger(ommited);
		this.elapsed = new AtomicLong(elapsed);
		this.leapOver = new AtomicInteger(leapOver);
	}

	public long getTimeElapsed() {
		return elapsed.get();
	}

	public int getCompletedCount() {
		return completed.get();
	}

	public int getOmmitedCount() {
		return ommited.get();
	}

	public int getLeapOverCount() {
		return leapOver.get();
	}

	public void incCompletedCount() {
		completed.incrementAndGet();
	}

	public void incOmmitedCount() {
		ommited.incrementAndGet();
	}

	public void incLeapOverCount() {
		leapOver.incrementAndGet();
	}

	/**
	 * Accumulates: two calls of 120 and 80 raise the total by 200 ms.
	 */
	public void add(long elapsedMillis) {
		elapsed.addAndGet(elapsedMillis);
	}
}
