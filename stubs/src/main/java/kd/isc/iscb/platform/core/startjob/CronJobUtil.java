// Stand-in for the platform: removes the cron jobs an owner has in the job engine.
package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.job.JobEngine;

public class CronJobUtil {

	public static void disable(long ownerId) {
		JobEngine.removeCronJobs(ownerId);
	}
}
