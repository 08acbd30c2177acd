// Stand-in for the platform: hands out unique, increasing positive long ids (time-seeded so restarts do not collide).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
	private static final IDService INSTANCE = new IDService();
	private final AtomicLong last = new AtomicLong(System.currentTimeMillis() * 1000);

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return last.incrementAndGet();
	}
}
