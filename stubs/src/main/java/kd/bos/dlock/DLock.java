// Stand-in for the platform: an in-process named lock; tryLock does not block, close releases.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
	private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();
	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	/**
	 * Locks only within this JVM, unlike the platform's distributed DLock.
	 */
	public boolean tryLock() {
		DLock holder = HELD.putIfAbsent(key, this);
		return holder == null || holder == this;
	}

	@Override
	public void close() {
		HELD.remove(key, this);
	}
}
