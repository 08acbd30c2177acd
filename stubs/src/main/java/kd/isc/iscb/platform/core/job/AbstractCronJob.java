// Stand-in for the platform: a job repeated on a cron schedule; the job engine resubmits it at the next cron time after each run.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

public abstract class AbstractCronJob implements Job {
	private final String schedule;
	private final long count;
	private final long expireTime;
	private final int priority;

	protected AbstractCronJob(String schedule, long count, long expireTime, int priority) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
		this.priority = priority;
	}

	public String getSchedule() {
		return schedule;
	}

	public long getCount() {
		return count;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public long getExpireTime() {
		return expireTime;
	}

	@Override
	public boolean isLightTask() {
		return true;
	}

	@Override
	public Date getStartTime() {
		return null;
	}

	/** The job-mutex strategy of the schedule; jobs with the same non-zero mutex never run at once. */
	public abstract long getJobMutex();

	@Override
	public long getMutex() {
		return getJobMutex();
	}

	@Override
	public Progress getRealtimeProgress() {
		return null;
	}

	@Override
	public String getJobSummary() {
		return schedule;
	}

	/** Next cron time after now, or null when there is none before the expire time. */
	public Timestamp getNextRunTime() {
		try {
			Date next = new CronExpression(schedule).getNextValidTimeAfter(new Date());
			return next == null || next.getTime() >= expireTime ? null : new Timestamp(next.getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException(schedule, e);
		}
	}
}
