/*
 * Describes a timer-driven event whose rows come from a data query resource. The constructor
 * resolves that query from the resource cache through details.data_provider.id and keeps the
 * schedule string as given. The parameter and output models are taken straight from the query.
 * createTrigger passes this event to a TimerEventTrigger for the given connector. TimerEventParser
 * is the resource type that builds instances from stored details, and breakpoint attach and detach
 * calls are forwarded to the query when it supports debugging.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.TimerEventTrigger;

/**
 * 定时器事件模型，所触发的数据流，将从一定的时间间隔提交。
 */
public class TimerEvent extends AbstractEventModel implements DebuggerAction {

    private AbstractDataQuery query;
    private String schedule;

    protected TimerEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must hold a data_provider map with an id; if it is absent this yields null and
        // the next line throws NullPointerException.
        Map<String, Object> data_provider = (Map<String, Object>) details.get("data_provider");
        this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class,
                D.l(data_provider.get("id")));
        // Stored as text after D.s conversion; no parsing or validation of the schedule happens
        // here.
        this.schedule = D.s(details.get("schedule"));
    }

    public AbstractDataQuery getQuery() {
        return query;
    }

    public String getSchedule() {
        return schedule;
    }

    @Override
    public Map<String, Object> getMetaData() {
        return Collections.emptyMap();
    }

    @Override
    public AbstractDataModel getParams() {
        return query.getInput();
    }

    @Override
    public AbstractDataModel getOutput() {
        return query.getOutput();
    }

    @Override
    public boolean isDataPulling() {
        // Always true for timer events, whose rows come from the query returned by getQuery.
        return true;
    }

    @Override
    public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId, int priority) {
        // The trigger receives this event itself, so it can reach the query and schedule through
        // the getters.
        return new TimerEventTrigger(connector, this, data_flow_trigger_id, startNodeId, priority);
    }

    public final static class TimerEventParser extends ResourceType {
        public TimerEventParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new TimerEvent(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

    @Override
    public void onAttachBreakpoint() {
        // Forwarded only when the query implements DebuggerAction; for other query types,
        // attaching or detaching a breakpoint has no effect.
        if (query instanceof DebuggerAction) {
            ((DebuggerAction) query).onAttachBreakpoint();
        }
    }

    @Override
    public void onDetachBreakpoint() {
        if (query instanceof DebuggerAction) {
            ((DebuggerAction) query).onDetachBreakpoint();
        }
    }
}
