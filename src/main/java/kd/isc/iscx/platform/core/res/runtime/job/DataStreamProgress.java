/*
 * Re-submits itself through ScheduleManager to save a running stream's state periodically. A full
 * refresh runs every flush_interval and a progress-only refresh every 5 seconds. Scheduling stops
 * once the work area is no longer running or a refresh returns false.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.UUID;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

public class DataStreamProgress implements DaemonTask {

	private String id = UUID.randomUUID().toString();

	private DataStreamJob job;
	private long last_flush_all_time;
	private long last_flush_progress_time;
	private long flush_interval;

	@Override
	public String getId() {
		return id;
	}

	public DataStreamProgress(DataStreamJob job) {
		this.job = job;
		// Checkpoint seconds in milliseconds with a 5000 ms floor, e.g. checkpoint 2 gives 5000
		// and 30 gives 30000.
		flush_interval = Math.max(5000, 1000 * job.getStream().getDataFlow().getCheckPoint());
		last_flush_all_time = last_flush_progress_time = System.currentTimeMillis();
	}

	@Override
	public void run() {
		// Starts true so a tick with no refresh due still reschedules; if a refresh throws, it
		// stays true and the daemon is resubmitted anyway.
		boolean affected = true;
		try {
			if (job.getStream().getWorkArea().isRunning()) {// 未执行完成
				long now = System.currentTimeMillis();
				// The full refresh runs first; when it fires it also resets the progress time, so
				// no separate progress refresh follows in the same tick.
				affected = tryFlushAll(now, affected);
				affected = tryRefreshProgress(now, affected);
			} else {
				affected = false;
			}
		} finally {
			if (affected) {
				ScheduleManager.submit(this, 1);
			}
		}
	}

	private boolean tryRefreshProgress(long now, boolean affected) {
		boolean flushProgress = now - last_flush_progress_time >= 5000;/* 5秒同步一次进度 */
		if (flushProgress) {
			affected = DataStreamState.refreshProgress(job.getStream());
			last_flush_progress_time = now;
		}
		return affected;
	}

	private boolean tryFlushAll(long now, boolean affected) {
		boolean flushAll = now - last_flush_all_time >= flush_interval;/* 刷新全部数据流状态 */
		if (flushAll) {
			affected = DataStreamState.refresh(job.getStream());
			last_flush_all_time = now;
			// A full refresh covers progress too, so the 5-second progress timer restarts from
			// here.
			last_flush_progress_time = now;
		}
		return affected;
	}

}
