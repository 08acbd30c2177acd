/*
 * State codes a data stream keeps in the fstate column of t_iscx_datax_stream, plus the static
 * methods that write its row. setRunning claims the row. refresh and refreshProgress rewrite it
 * only while it is still 'R'. update writes with no state guard and falls back to
 * setFailed(DataStream) if that write throws, while setFailed(long) turns 'R' into 'F'. Every
 * write stamps fmodifytime, which setRunning reads to tell a stale 'R' row from a live one.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum DataStreamState {

	/**
	 * 待执行（C为Create缩写）
	 */
	C,

	/**
	 * 执行中（R为Run缩写）
	 */
	R,

	/**
	 * 执行失败
	 */
	F() {
		@Override
		public boolean isFailed() {
			return true;
		}
	},

	/**
	 * Like F, this reports isFailed as true; the other constants inherit false.
	 */
	P() {
		@Override
		public boolean isFailed() {
			return true;
		}
	},

	/**
	 * 执行成功
	 */
	S,

	/**
	 * 被终止
	 */
	X,

	/**
	 * 被暂停
	 */
	A,

    /**
     * 已经和上游数据线断开连接
     */
    U;
	
	public boolean isFailed() {
		return false;
	}

	/**
	 * Acts as a compare-and-set, so only one caller sees affected == 1. An 'R' row counts as free
	 * only when fmodifytime is more than 15 seconds old: a row modified 20 s ago is taken over,
	 * while one modified 10 s ago returns false.
	 */
	static boolean setRunning(long id) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate='R',fexecute_count=fexecute_count+1,"
				+ " fstart_time=?, fmodifytime=?, fexecute_time=0.00 WHERE fid=? AND (fstate IN('C','F','A','U','P','H','B') OR (fstate = 'R' AND fmodifytime < ?))";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Timestamp now_15s = new Timestamp(System.currentTimeMillis() - 15_000);
			// 运行中但超过15秒未更新的数据流也可重新启动
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, now, id, now_15s), D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.TIMESTAMP));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * There is no guard on the current fstate here. If the write throws, the row is forced to 'F'
	 * without touching fcontext_tag, and the error is logged with no task.
	 */
	public static void update(DataStream stream) {
		try {
			String sql = "UPDATE t_iscx_datax_stream SET fexecute_time=?,fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=?";
			save(stream, sql, false);
		} catch (Throwable err) {
			setFailed(stream);
			Util.saveErrorLog(stream.getId(), err, null);
		}
	}

	private static void setFailed(DataStream stream) {
		long id = stream.getId();
		DataStreamState state = DataStreamState.F;
		String contextDigest = stream.getContextDigest().trim();
		contextDigest = StringUtil.trim(contextDigest, 100);
		String host = StringUtil.trim(NetUtil.getServerId(), 50);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// 12,345 ms since the main job started gives 12.345 s, rounded HALF_UP to 12.35; a
			// negative span is clamped to 0.00.
			double diff = (now.getTime() - stream.getMainJob().getStartTime().getTime()) / 1000.0;
			BigDecimal elapsed = BigDecimal.valueOf(Math.max(0.0, diff)).setScale(2, RoundingMode.HALF_UP);
			String sql = "UPDATE t_iscx_datax_stream SET fexecute_time=?,fstate=?,fmodifytime=?,fcontext=?, fhost = ? WHERE fid=?";
            DbUtil.executeUpdate(cn, sql, D.asList(elapsed, state.name(), now, contextDigest, host, id), D.asList(
                    Types.DECIMAL, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Returns false once the row has left 'R', for example after setFailed(long). The state
	 * written still comes from the work area.
	 */
	public static boolean refresh(DataStream stream) {
		// 只更新运行中的数据流
		String sql = "UPDATE t_iscx_datax_stream SET fexecute_time=?,fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=? AND fstate = 'R'";
		return save(stream, sql, true);
	}
	
	/**
	 * The digest is trimmed, gets the end-time estimate only when isRunning is true, then goes
	 * through StringUtil.trim with limit 100. The main job's start time is read without a null
	 * check, so it must be set.
	 */
	private static boolean save(DataStream stream, String sql, boolean isRunning) {
		long id = stream.getId();
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		String contextDigest = stream.getContextDigest().trim();
		if (isRunning) {
			contextDigest = contextDigest + "; " + estimateEndTime(stream);
		}
		contextDigest = StringUtil.trim(contextDigest, 100);
		String contextTag = stream.getWorkArea().generateContextJson();
		String host = StringUtil.trim(NetUtil.getServerId(), 50);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			double diff = (now.getTime() - stream.getMainJob().getStartTime().getTime()) / 1000.0;
			BigDecimal elapsed = BigDecimal.valueOf(Math.max(0.0, diff)).setScale(2, RoundingMode.HALF_UP);
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(elapsed, state.name(), now, contextDigest, contextTag, host, id),
					D.asList(Types.DECIMAL, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}

	}

	/**
	 * Leaves fexecute_time and fcontext_tag unchanged and, like refresh, matches only rows in 'R'.
	 */
	public static boolean refreshProgress(DataStream stream) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate=?,fmodifytime=?,fcontext=?,fhost = ? WHERE fid=? AND fstate = 'R'";
		long id = stream.getId();
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		String contextDigest = stream.getContextDigest().trim();
		contextDigest = contextDigest + "; " + estimateEndTime(stream);
		String host = StringUtil.trim(NetUtil.getServerId(), 50);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(state.name(), now, contextDigest, host, id),
					D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Projects the remaining time linearly, counting completed, failed and omitted records as
	 * finished. With 20 of 100 finished after 40,000 ms, remaining is 40,000 * 80 / 20 = 160,000
	 * ms. With fewer than 10 finished, or with remaining above Integer.MAX_VALUE ms, it shows " ~
	 * " instead. Finishing more than the total clamps remaining to 1 ms.
	 */
	private static String estimateEndTime(DataStream stream) {
		Date startTime = stream.getMainJob().getStartTime();
		if (startTime == null) {
			return "~";
		}
		int total = stream.getCounter().getTotalCount();
		int success = stream.getCounter().getCompletedCount();
		int ommittedCount = stream.getCounter().getOmmittedCount();
		int failed = stream.getCounter().getFailedCount();
		int complete = success + failed + ommittedCount;
		long now = System.currentTimeMillis();
		long millis = now - startTime.getTime();
		long remaining = Math.max(1, millis * (total - complete) / Math.max(1, complete));
		String estimated_time;
		if (complete >= 10 && remaining <= Integer.MAX_VALUE) {
			estimated_time = TimeUtil.getInteTime(new Date(now + remaining), null);
		} else {
			estimated_time = " ~ ";
		}
		return String.format(ResManager.loadKDString("预估结束时间：%s", "DataStreamState_1",
				"isc-iscx-platform-core", new Object[0]), estimated_time);
	}

	/**
	 * Changes only a row still in 'R', so a finished or already failed stream is left as it is and
	 * false is returned.
	 */
	static boolean setFailed(long id) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate='F', fmodifytime=?, fhost = ?, fexecute_time=0.0 WHERE fid=? AND fstate = 'R'";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String host = StringUtil.trim(NetUtil.getServerId(), 50);
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, host, id), D.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

}
