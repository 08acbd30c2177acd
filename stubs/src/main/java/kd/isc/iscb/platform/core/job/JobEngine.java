// Stand-in for the platform: in-process job engine; keeps submitted jobs and runs due ones on a thread pool, restored through their factory.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.except.TaskCancelException;

public class JobEngine {
	private static final Logger LOG = Logger.getLogger(JobEngine.class.getName());
	private static final Map<String, JobFactory> FACTORIES = new ConcurrentHashMap<>();
	private static final Map<Long, JobInfo> PENDING = new ConcurrentHashMap<>();
	private static final Map<Long, JobInfo> SUBMITTED = new ConcurrentHashMap<>();
	private static final Set<Long> RUNNING_MUTEX = ConcurrentHashMap.newKeySet();
	private static final Map<Long, Integer> CRON_EPOCH = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static final AtomicInteger RUNNING = new AtomicInteger();
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "job-engine");
		t.setDaemon(true);
		return t;
	});
	private static Thread dispatcher;

	public static long submit(Job job) {
		return submitX(job, new Timestamp(System.currentTimeMillis()), currentUser());
	}

	public static long[] submit(Job... jobs) {
		long[] ids = new long[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			ids[i] = submit(jobs[i]);
		}
		return ids;
	}

	public static long submit(Job job, Timestamp runAt) {
		return submitX(job, runAt, currentUser());
	}

	public static long submitX(Job job, Timestamp runAt, long userId) {
		JobFactory factory = job.getFactory();
		FACTORIES.put(factory.getType(), factory);
		JobInfo info = new JobInfo(IDS.incrementAndGet(), factory.getType(), job.getTitle(), job.getParam(),
				job.getOwnerId(), job.getMutex(), runAt == null ? System.currentTimeMillis() : runAt.getTime(), userId);
		if (job instanceof AbstractCronJob) {
			info.cronEpoch = CRON_EPOCH.getOrDefault(info.getOwnerId(), 0);
		}
		PENDING.put(info.getId(), info);
		SUBMITTED.put(info.getId(), info);
		startDispatcher();
		return info.getId();
	}

	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		List<JobInfo> list = new ArrayList<>();
		for (JobInfo info : PENDING.values()) {
			if (info.getOwnerId() == ownerId) {
				list.add(info);
			}
		}
		list.sort(Comparator.comparingLong(JobInfo::getId));
		return list;
	}

	/** A submitted job, pending or already run. */
	public static JobInfo getJob(long jobId) {
		return SUBMITTED.get(jobId);
	}

	public static void startImmediately(long jobId) {
		JobInfo info = PENDING.get(jobId);
		if (info != null) {
			info.runAt = Math.min(info.runAt, System.currentTimeMillis());
		}
	}

	/** Drops the pending cron jobs of an owner; a cron job of that owner running now is not rescheduled. */
	public static void removeCronJobs(long ownerId) {
		CRON_EPOCH.merge(ownerId, 1, Integer::sum);
		PENDING.values().removeIf(info -> info.cronEpoch >= 0 && info.getOwnerId() == ownerId);
	}

	/**
	 * Lets due jobs run for up to the given seconds; returns early once no job runs and none is due
	 * before the end of that time.
	 */
	public static void await(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// pending first: the dispatcher counts a job as running before it leaves PENDING
			if (PENDING.values().stream().noneMatch(info -> info.runAt <= end) && RUNNING.get() == 0) {
				return;
			}
			sleep(20);
		}
	}

	private static synchronized void startDispatcher() {
		if (dispatcher == null) {
			dispatcher = new Thread(JobEngine::dispatch, "job-engine-dispatcher");
			dispatcher.setDaemon(true);
			dispatcher.start();
		}
	}

	private static void dispatch() {
		while (true) {
			long now = System.currentTimeMillis();
			List<JobInfo> due = new ArrayList<>();
			for (JobInfo info : PENDING.values()) {
				if (info.runAt <= now) {
					due.add(info);
				}
			}
			due.sort(Comparator.comparingLong((JobInfo i) -> i.runAt).thenComparingLong(JobInfo::getId));
			for (JobInfo info : due) {
				if (info.getMutex() != 0 && !RUNNING_MUTEX.add(info.getMutex())) {
					continue;
				}
				RUNNING.incrementAndGet();
				if (PENDING.remove(info.getId()) == null) {
					RUNNING.decrementAndGet();
					RUNNING_MUTEX.remove(info.getMutex());
					continue;
				}
				POOL.execute(() -> execute(info));
			}
			sleep(20);
		}
	}

	private static void execute(JobInfo info) {
		JobFactory factory = FACTORIES.get(info.getType());
		Job job = null;
		try {
			job = factory.restore(info.getTitle(), info.getParam());
			runAs(job, info.getUserId());
		} catch (TaskCancelException e) {
			LOG.info("job " + info.getId() + " (" + info.getTitle() + ") cancelled: " + e.getMessage());
			factory.cancel(info.getOwnerId());
		} catch (Throwable e) {
			LOG.log(Level.WARNING, "job " + info.getId() + " (" + info.getTitle() + ") failed", e);
			factory.onError(info.getOwnerId(), e);
		} finally {
			if (info.getMutex() != 0) {
				RUNNING_MUTEX.remove(info.getMutex());
			}
			if (job instanceof AbstractCronJob) {
				reschedule((AbstractCronJob) job, info);
			}
			RUNNING.decrementAndGet();
		}
	}

	private static void reschedule(AbstractCronJob job, JobInfo info) {
		if (info.cronEpoch != CRON_EPOCH.getOrDefault(info.getOwnerId(), 0)) {
			return;
		}
		Timestamp next = job.getNextRunTime();
		if (next != null) {
			submitX(job, next, info.getUserId());
		}
	}

	private static void runAs(Job job, long userId) {
		RequestContext.create(userId);
		job.run();
	}

	private static long currentUser() {
		return RequestContext.get().getCurrUserId();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
