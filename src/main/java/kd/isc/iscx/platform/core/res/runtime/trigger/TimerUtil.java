/*
 * Schedules and removes the cron timer job of a data-flow trigger. enable first computes the next
 * fire time, then drops any existing job for the id, then submits a new DataFlowTimerJob at that
 * time. disable delegates removal by owner id to CronJobUtil.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.quartz.CronExpression;

public class TimerUtil {
    public static void enable(String cron, long id, String title, long creator, long jobMutex, int priority) {
        // An unparsable cron throws here, before disable, so the id keeps its scheduled job.
        Timestamp scheduledTime = getNextTimestamp(cron);
        //首先删除相关id的任务
        disable(id);

        // Count 1 and the fixed expire time become part of the job's stored params.
        Job job = new DataFlowTimerJob(cron, 1, id, title, 4102329600000L, jobMutex, priority);
        JobEngine.submitX(job, scheduledTime, creator);
    }

    /**
     * Parses the Quartz cron and returns the first fire time strictly after now. For example, "0 0
     * * * * ?" evaluated at 10:15 gives 11:00.
     */
    private static Timestamp getNextTimestamp(String cron) {
        CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch (ParseException e) {
            // A parse failure is wrapped in IscBizException with the cause kept.
            throw new IscBizException(ResManager.loadKDString("cron表达式解析失败:","TimerUtil_2", "isc-iscx-platform-core"), e);
        }
        Date date = new Date(System.currentTimeMillis());
        Date after = cronEx.getNextValidTimeAfter(date);
        return D.t(after.getTime());
    }

    public static void disable(long id) {
        CronJobUtil.disable(id);
    }
}
