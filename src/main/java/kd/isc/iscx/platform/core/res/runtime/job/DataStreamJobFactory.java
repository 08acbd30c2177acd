/*
 * Lets the job engine rebuild a DataStreamJob from its stored title and parameter text, and
 * records a cancelled or errored job on the stream's state row. Both updates leave rows whose
 * state is R or S unchanged, so a cancel or error report never overwrites a running or successful
 * stream.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataStreamJobFactory implements JobFactory {
	
	@Override
	public String getType() {
		return "DataStreamJob";
	}

	@Override
	public Job restore(String title, String param) {
		// param must be text produced by DataStreamJob.getParam.
		return new DataStreamJob(title, param);
	}

	@Override
	public String getOwnerEntity() {
		return "iscx_data_stream";
		
	}

	@Override
	public void cancel(final long id) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// The state becomes X with the current time, only for rows not in state R or S.
			String sql = "UPDATE t_iscx_datax_stream SET fstate='X',fmodifytime = ? WHERE fid = ? AND (fstate NOT IN('R','S'))";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			DbUtil.executeUpdate(cn, sql, D.asList(now, id), D.asList(Types.TIMESTAMP, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@Override
	public void onError(final long streamId, Throwable e) {
		// The error is logged before the state update, then the row is set to F unless it is in
		// state R or S.
		Util.saveErrorLog(streamId, e, null);
		Connection cn = TX.__getAloneConnection("ISCB", false, "t_iscx_datax_stream");
		try {
			String sql = "UPDATE t_iscx_datax_stream SET fstate='F',fmodifytime = ? WHERE fid = ? AND (fstate NOT IN('R','S'))";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			DbUtil.executeUpdate(cn, sql, D.asList(now, streamId), D.asList(Types.TIMESTAMP, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
