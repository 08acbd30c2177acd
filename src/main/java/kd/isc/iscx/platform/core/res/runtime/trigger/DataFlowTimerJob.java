/*
 * Cron-scheduled job that starts one run of a data-flow trigger. getParam stores its settings as
 * JSON, and DataFlowTimerJobFactory.restore rebuilds the job from those same keys. run looks in
 * iscx_data_stream for a stream of this trigger that is still active. If there is none it calls
 * DataFlowHelper.start, and otherwise it cancels this firing by throwing TaskCancelException.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

public class DataFlowTimerJob extends AbstractCronJob {
    /**
     * One shared factory instance, returned by getFactory, which restores jobs of this type.
     */
    public static final JobFactory FACTORY = new DataFlowTimerJobFactory();

    private long id;//数据流触发器的id
    private String title;
    private long jobMutex;//定时任务互斥策略

    public DataFlowTimerJob(String schedule, long count, long id, String title, long expireTime, long jobMutex, int priority) {
        super(schedule, count, expireTime, priority);
        this.id = id;
        this.title = title;
        this.jobMutex = jobMutex;
    }


    /**
     * The keys written here must match the ones DataFlowTimerJobFactory.restore reads back.
     */
    public String getParam() {
        Map<String, Object> param = new HashMap<>(5);
        param.put("id", id);
        param.put("schedule", getSchedule());
        param.put("title", title);
        param.put("count", getCount());
        param.put("priority", getPriority());
        param.put("expireTime", getExpireTime());
        param.put("jobMutex", jobMutex);
        return Json.toString(param);
    }

    public long getJobMutex() {
        return jobMutex;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // The deadline is now minus 130000 ms, so a stream in state R blocks this job only if it
        // was modified in the last 130 seconds, and older R rows do not block.
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - 130000);
        // Matches running streams modified after the deadline, or streams in state C.
        QFilter stateFilter = new QFilter("state", "=", "R").and("modifytime", ">", deadline).or("state", "=", "C");
        QFilter filter = new QFilter("data_flow_trigger", "=", id).and(stateFilter);
        if (!QueryServiceHelper.exists("iscx_data_stream", new QFilter[]{filter})) {
            DataFlowHelper.start(id);
        }else {
            // Throwing cancels this firing so that it does not start a second stream beside an
            // active one. The message is a localized resource under key AbstractCronJob_0.
            throw new TaskCancelException(ResManager.loadKDString( "由于存在同时执行的后台任务，当前任务自动撤消。",
                    "AbstractCronJob_0", "isc-iscb-platform-core"));
        }
    }

    @Override
    public long getOwnerId() {
        // The owner is the trigger id, matching the factory's owner entity iscx_data_flow_trigger.
        return this.id;
    }

}
