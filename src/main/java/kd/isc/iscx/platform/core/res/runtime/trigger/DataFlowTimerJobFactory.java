/*
 * Rebuilds a DataFlowTimerJob from the JSON param that DataFlowTimerJob.getParam writes. It is
 * registered under type EventModel.Timer, and its owner entity is iscx_data_flow_trigger.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataFlowTimerJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "EventModel.Timer";
    }

    @Override
    public Job restore(String title, String param) {
        // The title argument is not used, and the title is read from the JSON instead.
        Map<Object, Object> params = (Map<Object, Object>) Json.toObject(param);
        long id = D.l(params.get("id"));
        String tit = D.s(params.get("title"));
        String schedule = D.s(params.get("schedule"));
        long count = D.l(params.get("count"));
        long expireTime = D.l(params.get("expireTime"));
        long jobMutex = D.l(params.get("jobMutex"));
        int priority = D.i(params.get("priority"));
        // Constructor order is schedule, count, id, title, expireTime, jobMutex, priority, which
        // differs from the order of the keys read above.
        return new DataFlowTimerJob(schedule, count, id, tit, expireTime, jobMutex, priority);
    }

    @Override
    public String getOwnerEntity() {
        return "iscx_data_flow_trigger";
    }
}
