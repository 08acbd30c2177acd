// Stand-in for the platform: runs data-copy sub-tasks asynchronously on a thread pool.
package kd.isc.iscb.platform.core.dc.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.isc.iscb.platform.core.task.Task;

public class DataCopyRunner {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "data-copy-runner");
		t.setDaemon(true);
		return t;
	});

	public static Future<?> submitDataStreamTask(Task task) {
		return POOL.submit(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				Logger.getLogger(DataCopyRunner.class.getName()).log(Level.WARNING, "task " + task.getId() + " ended", e);
			}
		});
	}
}
