// Stand-in for the platform: runs a daemon task once after a delay on a background thread.
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleManager {
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "schedule-manager");
		t.setDaemon(true);
		return t;
	});

	public static void submit(DaemonTask task, int delaySeconds) {
		EXECUTOR.schedule(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				Logger.getLogger(ScheduleManager.class.getName()).log(Level.WARNING, "daemon task " + task.getId() + " failed", e);
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}
}
