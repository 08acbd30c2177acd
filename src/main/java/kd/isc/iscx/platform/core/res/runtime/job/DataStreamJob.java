/*
 * Runs one data stream as a job of the job engine. run loads the stream record, and may first take
 * a distributed lock keyed from the stream's parameters; if the lock is busy, the job is
 * resubmitted instead. It then claims the running state. execute publishes a start message, clears
 * old logs on reruns and registers the cancel signal. It schedules a progress daemon, starts extra
 * worker threads and makes the calling thread a worker too. Its finally block waits for the
 * workers, disposes the work area, saves state, publishes an end message and sends notices. The
 * stream, start_time and threadCount fields are shared with the workers, the progress daemon and
 * the progress queries, and a failed run may schedule a fresh retry job.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.DataCopyThread;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.MQueueWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;

public final class DataStreamJob implements Job {
	private static Log logger = LogFactory.getLog(DataStreamJob.class);
	private long id;
	private String number;
	private long mutex;
	private boolean isLight;
	/** 正常运行时非空 */
	private volatile DataStream stream;
	/**
	 * Set only when setRunning acquires the running state; it is the base for the elapsed and
	 * estimated times in the progress.
	 */
	private Timestamp start_time;
	private int priority;

	/**
	 * 构造一个新的任务
	 * @param id {@link DataStreamJob#getOwnerId()}
	 * @param number {@link DataStreamJob#getTitle()}
	 * @param mutexId {@link DataStreamJob#getMutex()}
	 * @param isLightJob {@link DataStreamJob#isLightTask()}
	 * @param priority {@link DataStreamJob#getPriority()}
	 */
	public DataStreamJob(long id, String number, long mutexId, boolean isLightJob, int priority) {
		this.id = id;
		this.number = number;
		this.mutex = mutexId;
		this.isLight = isLightJob;
		this.priority = priority;
	}

	/**
	 * 还原一个状态任务
	 */
	DataStreamJob(String number, String param) {
		this.number = number;
		// param is the getParam text "id,mutex,isLight,priority"; a three-field text without
		// priority restores priority 0.
		String[] s = param.split(",");
		this.id = D.l(s[0]);
		this.mutex = D.l(s[1]);
		this.isLight = D.x(s[2]);
		priority = s.length == 3 ? 0 : D.i(s[3]);
	}

	@Override
	public String getParam() {
		// Field order must match the restoring constructor, which splits on commas by position.
		return id + "," + mutex + "," + isLight+","+priority;
	}

	@Override
	public String getTitle() {
		return number;
	}

	@Override
	public boolean isLightTask() {
		return isLight;
	}

	@Override
	public int getPriority(){
		return priority;
	}

	@Override
	public Date getStartTime() {
		return start_time;
	}

	@Override
	public JobFactory getFactory() {
		return new DataStreamJobFactory();
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public long getMutex() {
		return mutex;
	}

	public DataStream getStream() {
		return stream;
	}

	@Override
	public Progress getRealtimeProgress() {
		// stream is null until prepare has run, so no progress exists yet.
		if (stream == null) {
			return null;
		}
		int total = stream.getCounter().getTotalCount();/* 总任务数 */
		int success = stream.getCounter().getCompletedCount();/* 成功任务数 */
		int ommittedCount = stream.getCounter().getOmmittedCount();/* 忽略任务数 */
		int failed = stream.getCounter().getFailedCount();/* 失败任务数 */
		int complete = success + failed + ommittedCount;/* 完成总数 */
		long now = System.currentTimeMillis();
		long millis = now - start_time.getTime();
		long elapsed = Math.max(1, millis / 1000);
		// Average milliseconds per finished item times items left, e.g. 40000 ms for 20 of 100
		// items gives 40000*80/20 = 160000 ms; both max(1, …) guards keep zero completions from
		// dividing by zero.
		long remaining = Math.max(1, (millis * (total - complete)) / Math.max(1, complete));
		String estimated_time;
		// An end time is shown only after at least 10 items finish and when the estimate fits in
		// an int; otherwise " ~ " is shown.
		if (complete >= 10 && remaining <= Integer.MAX_VALUE) {
			estimated_time = TimeUtil.getInteTime(new Date(now + remaining), null);
		} else {
			estimated_time = " ~ ";
		}
		int workAreaSize = stream.getWorkArea().dataJobsCount();/* 工作区剩余笔数量 */
		String contextDigest = stream.getContextDigest();
		String description = String.format(ResManager.loadKDString("%1$s工作区:%2$s，线程数：%3$s，已执行：%4$s秒，\r\n预估结束时间：%5$s", "DataStreamJob_3", "isc-iscx-platform-core", new Object[0])
				, contextDigest, workAreaSize, threadCount, elapsed, estimated_time);
		return new Progress(total, complete, description);
	}

	@Override
	public String getJobSummary() {
		if (stream == null) {
			return "";
		}

		String s = stream.getContextDigest();
		// The full-load marker is appended only while the work area reports full; trim drops
		// surrounding whitespace from the digest.
		if (stream.getWorkArea().isFull()) {
			s += ", ";
			s += ResManager.loadKDString("工作区: 满载", "DataStreamJob_2", "isc-iscx-platform-core", new Object[0]);
		}
		return s.trim();
	}

	@Override
	public void run() {
		// prepare must come first because the lock key is read from the loaded stream's
		// parameters.
		prepare();
		String key = DataCopyParam.getPushedDataLock(stream.getParams());
		// A null key means pushed data needs no lock and the job runs directly.
		if (key != null) {
			doJobWithDataLock(key);
		} else {
			doJob();
		}
	}

	private void prepare() {
		DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");//读取数据流对象
		stream = new DataStream(info, this);
	}

	private void doJobWithDataLock(String key) {
		// try-with-resources releases the lock once doJob returns or throws; a busy lock does not
		// block but reschedules this same job.
		try (DLock lock = DLock.create(key).fastMode()) {
			if (lock.tryLock()) {
				doJob();
			} else {// 未获得锁，暂时不执行
				// 尝试再次提交
				JobEngine.submit(this, DataCopyThread.nextScheduleTime());
			}
		}
	}

	private void doJob() {
		// If the running state cannot be claimed, nothing runs, nothing is logged here and no
		// retry is scheduled.
		if (setRunning()) {
			try {
				execute();
			} catch (Throwable e) {
				// Cancellation is not logged as an error, but every throwable is rethrown;
				// handleRetry runs in finally on all paths.
				if (!(e instanceof TaskCancelException)) {
					Util.saveErrorLog(stream, e);
				}
				throw e;
			} finally {
				handleRetry();
			}
		}
	}

	/**
	 * 不做重试处理
	 */
	public void executeWithoutRetry() {
		// Unlike run, this takes no data lock and fails with IscBizException when the running
		// state cannot be claimed.
		prepare();
		if (setRunning()) {
			execute();
		} else {
			String message = String.format(ResManager.loadKDString("数据流（%s）正在执行中或已结束。", "DataStreamJob_4", "isc-iscx-platform-core", new Object[0]),
					number);
			throw new IscBizException(message);
		}
	}

	private void execute() {
		try {
			publishStartMessage();
			IscRuntimeInfo.get().incDataFlowExecuteTotalCount();
			tryDeleteLogs();
			SignalManager.registerTask(D.s(id));
			ScheduleManager.submit(new DataStreamProgress(this), 5);
			startSubTasks();
			// The calling thread runs the same worker loop as the sub-tasks started above.
			doMainTask();
		} catch (TaskCancelException e) {// 任务终止
			// Terminating the work area stops the other workers as well before the cancel is
			// rethrown.
			stream.getWorkArea().terminate();
			throw e;
		} finally {
			// Runs after success, cancel or error; workers are awaited before disposal so the
			// saved state covers every finished task.
			SignalManager.unregisterTask(D.s(id));
			waitForSubTasks();
			updateStateAndDisposeTask();
			publishEndMessage();
			sendDataStreamNotice();
		}
	}

	private void handleRetry() {
		// Only a failed state retries; the executed count is the retry index, e.g. max 3 retries,
		// 1 prior run and an interval of 2 minutes gives a new job 120000 ms from now.
		if (stream.getWorkArea().getDataStreamState().isFailed()) {
			int retryIndex = stream.getExecutedCount();
			if (retryIndex < stream.getDataFlow().getMaxRetryTimes()) {
				int delay = stream.getDataFlow().getRetryInterval(retryIndex) * 60 * 1000;
				// A fresh job with the same id, title, mutex, lightness and priority is submitted
				// rather than this instance.
				DataStreamJob job = new DataStreamJob(id, number, mutex, isLight, priority);
				JobEngine.submit(job, new Timestamp(System.currentTimeMillis() + delay));
			}
		}
	}

	/**
	 * 启动方案执行时通知mq
	 */
	private void publishStartMessage() {
		try {
			long topicId = stream.getDataFlow().getStartMqTopic();
			publishMsg(topicId, "IscxDataFlowEventStart");
		} catch (Exception e) {
			logger.warn("数据流启动方案执行时通知mq发生错误,启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
		}
	}

	/**
	 * 启动方案执行结束时通知mq
	 */
	private void publishEndMessage() {
		try {
			long topicId = stream.getDataFlow().getEndMqTopic();
			publishMsg(topicId, "IscxDataFlowEventEnd");
		} catch (Exception e) {
			logger.warn("数据流启动方案结束时回调mq发生错误,启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
		}
	}

	/**
	 * 启动数据流mq监听方案,通知mq
	 */
	private void publishMsg(long topicId, String type) {
		// A topic id of 0 means no topic is set and no message is sent.
		if (topicId != 0) {
			TriggerMessageParam messageParam = new TriggerMessageParam(topicId, 1);
			MQueueWriter writer = null;
			try {
				Map<String, Object> msg = buildMsg(type);
				writer = new MQueueWriter(messageParam);
				writer.write(msg);
			} finally {
				// The writer is closed even when write fails; the exception still reaches the
				// caller, which only logs a warning so the run is not affected.
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	/**
	 * 构造待发送的消息体内容
	 */
	private Map<String, Object> buildMsg(String type) {
		Context context = stream.getContext();
		Map<String, Object> data = new HashMap<>(16);
		data.put("stream_id", context.get("stream_id"));
		data.put("stream_number", context.get("stream_number"));
		data.put("trigger_id", context.get("trigger_id"));
		data.put("trigger_number", context.get("trigger_number"));
		data.put("state", context.get("state"));
		data.put("total", context.get("total"));
		data.put("success", context.get("success"));
		data.put("terminated", context.get("terminated"));
		data.put("ommitted", context.get("ommitted"));
		data.put("start_time", context.get("start_time"));
		data.put("params", context.get("params"));
		data.put("execute_count", context.get("execute_count"));
		// last_error is held as a Throwable in the context and is sent as its cascaded message
		// text.
		data.put("last_error", StringUtil.getCascadeMessage((Throwable) context.get("last_error")));
		data.put("type", type);

		return data;
	}

	/**
	 * 发送数据流执行通知
	 */
	private void sendDataStreamNotice() {
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		// Failed states send the warning notice, state S sends the success message, and other
		// states send nothing; a null notice means none is configured.
		if (state.isFailed()) {
			NoticeSend notice = stream.getDataFlow().getFailedNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.warning);
			}
		} else if (DataStreamState.S == state) {
			NoticeSend notice = stream.getDataFlow().getSuccessNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.message);
			}
		}
	}

	/**
	 * 创建脚本执行的上下文
	 */
	private Map<String, Object> createContext() {
		Map<String, Object> ctx = new HashMap<>();
		// Keys under which notice scripts see the parameters, the flow and the stream context.
		ctx.put("$data", stream.getParams());
		ctx.put("$flow", stream.getFiberFlow());
		ctx.put("$stream", stream.getContext());
		return ctx;
	}

	/**
	 * 任务线程执行方法
	 * <p>
	 * 主线程和子线程都调用此方法
	 */
	private void doMainTask() {
		// threadCount counts every thread inside the worker loop, main or sub, and is shown in the
		// progress text.
		threadCount.incrementAndGet();
		try {
			// Keeps working while resetRunning reports running; ordinary errors are logged and the
			// loop resumes, while a cancel propagates and ends this worker.
			while (stream.getWorkArea().resetRunning()) {
				try {
					doTask();
				} catch (Throwable error) {
					handleUnexpectedError(error);
				}
			}
		} finally {
			threadCount.decrementAndGet();
		}
	}

	private void handleUnexpectedError(Throwable error) {
		if (error instanceof TaskCancelException) {
			throw (TaskCancelException) error;
		} else {
			Util.saveErrorLog(stream, error);
		}
	}

	/**
	 * 当不是第一次执行时，尝试删除日志
	 */
	private void tryDeleteLogs() {
		// A positive executed count means this is a rerun, so the previous run's logs for this
		// stream are removed first.
		if (stream.getExecutedCount() > 0) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				String sql = "DELETE FROM t_iscx_data_stream_log WHERE fdata_stream=?";
				DbUtil.executeUpdate(cn, sql, D.asList(id), D.asList(Types.BIGINT));
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	/**
	 * 更新状态表状态，并销毁任务
	 */
	private void updateStateAndDisposeTask() {
		try {
			// Disposal sits in try so the state update and failure counter still happen if
			// disposal throws.
			stream.getWorkArea().dispose();
		} finally {
			DataStreamState.update(stream);
			if (stream.getWorkArea().getDataStreamState().isFailed()) {
				IscRuntimeInfo.get().incDataFlowExecuteFailedCount();
			}
		}
	}

	/**
	 * 获得执行权限，并设置状态
	 * 
	 * @return 是否成功
	 */
	private boolean setRunning() {
		try {
			// The running state is claimed in DataStreamState; a thrown exception is logged, marks
			// the stream failed and counts as not acquired.
			boolean acquired = DataStreamState.setRunning(id);
			if (acquired) {
				start_time = new Timestamp(System.currentTimeMillis());
				stream.getWorkArea().setRunning();
			}
			return acquired;
		} catch (Exception e) {
			Util.saveErrorLog(id, e, null);
			DataStreamState.setFailed(id);
			return false;
		}
	}

	private void doTask() {
		WorkArea workArea = stream.getWorkArea();
		while (true) {
			// Checked on every pass, so a cancel signal raises TaskCancelException between tasks.
			SignalManager.checkCancelSignal();
			DataTask task = workArea.dequeue();
			if (task == null) {
				// An empty queue while still running means more tasks may arrive, so the worker
				// polls again after 5 ms; otherwise it returns to doMainTask's loop.
				if (workArea.resetRunning()) {
					D.sleep(5);// 5毫秒
				} else {
					return;// 状态不正确
				}
			} else {
				try {
					task.run();
				} finally {
					// Each dequeued task is released even when its run throws.
					workArea.release(task);
				}
			}
		}
	}

	/** 启动子线程 */
	private void startSubTasks() {
		// The current signal registrations are captured so each sub-task registers them and sees
		// the same cancel signal.
		List<String> tasks = SignalManager.currentTasks();
		// Starts at 1 because the calling thread is already one worker; e.g. 4 max threads submits
		// 3 sub-tasks.
		for (int i = 1; i < stream.getWorkArea().getMaxThreads(); i++) {
			DataCopyRunner.submitDataStreamTask(new Task() {
				private String id = UUID.randomUUID().toString();

				@Override
				public String getId() {
					return id;
				}

				@Override
				public void run() {
					SignalManager.registerOnSubTaskBegin(tasks);
					try {
						doMainTask();
					} finally {
						SignalManager.unregisterOnSubTaskEnd();
					}
				}
			});
		}

	}

	private void waitForSubTasks() {
		WorkArea workArea = stream.getWorkArea();
		// Polls every 1 ms until resetRunning reports not running, as every worker loop also does
		// before it exits.
		while (workArea.resetRunning()) {
			D.sleep(1);
		}
	}

	/**
	 * 参见 {@link DataStreamJob#getRealtimeProgress()}
	 */
	private AtomicInteger threadCount = new AtomicInteger(0);

}
