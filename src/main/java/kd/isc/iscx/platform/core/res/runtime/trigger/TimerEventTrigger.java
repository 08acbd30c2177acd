/*
 * Data-stream trigger driven by a cron timer. The constructor loads the DataFlowTrigger by id to
 * copy its name and job mutex. enable schedules a timer job through TimerUtil, and disable removes
 * it by trigger id. createFirstTask starts a StreamTask that runs the timer event's query on the
 * connector.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public class TimerEventTrigger implements DataStreamTrigger {
    private Connector c;
    private TimerEvent timerEvent;
    private long dataFlowTriggerId;
    private String dataFlowTriggerTitle;
    private String startNodeId;
    private long jobMutex;
    private int priority;

    public TimerEventTrigger(Connector c, TimerEvent timerEvent, long dataFlowTriggerId, String startNodeId, int priority) {
        this.c = c;
        this.timerEvent = timerEvent;
        this.dataFlowTriggerId = dataFlowTriggerId;
        // Name and mutex are copied once at construction, so later edits to the trigger are not
        // seen until this object is rebuilt.
        DataFlowTrigger flowTrigger = DataFlowTrigger.get(dataFlowTriggerId);
        this.dataFlowTriggerTitle = flowTrigger.getName();
        this.jobMutex = flowTrigger.getJobMutex();
        this.startNodeId = startNodeId;
        this.priority = priority;
    }

    @Override
    public AbstractEventModel getEventModel() {
        return timerEvent;
    }

    @Override
    public void enable() {
        // The current request user becomes the creator of the job, so a RequestContext must be
        // present when this runs.
        TimerUtil.enable(timerEvent.getSchedule(), dataFlowTriggerId, dataFlowTriggerTitle, RequestContext.get().getCurrUserId(), jobMutex, priority);
    }

    @Override
    public void disable() {
        TimerUtil.disable(dataFlowTriggerId);
    }

    @Override
    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        // Unlike BizEventTrigger, this does not increment the stream's total count here.
        return new StreamTask(stream, startNodeId, timerEvent.getQuery(), c, params);
    }
}
