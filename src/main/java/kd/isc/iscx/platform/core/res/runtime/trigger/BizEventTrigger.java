/*
 * Binds a business event on a connector's entity to a data-flow trigger, and builds the first task
 * when the event fires. enable opens a connection, turns the event's selected fields into a map of
 * required fields, may add client-side filter entries to it, and attaches the event list under the
 * trigger id. disable opens a new connection and detaches by the same trigger id and entity
 * number. createFirstTask counts one more item on the stream and starts a FiberTask at the start
 * node.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class BizEventTrigger implements DataStreamTrigger {
    private Connector c;
    private long dataFlowTriggerId;
    private BizEvent bizEvent;
    private String startNodeId;

    public BizEventTrigger(Connector c, BizEvent bizEvent, long dataFlowTriggerId, String startNodeId) {
        this.c = c;
        this.dataFlowTriggerId = dataFlowTriggerId;
        this.bizEvent = bizEvent;
        this.startNodeId = startNodeId;
    }

    @Override
    public BizEvent getEventModel() {
        return bizEvent;
    }

    @Override
    public void enable() {
        // Try-with-resources closes the connection even when attachEvents throws.
        try (ConnectionWrapper cn = c.getConnection()) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            // Plain field names map to 1 and dotted paths are nested as entry properties by
            // Util.initRequiresMap.
            Map<String, Object> requires = Util.initRequiresMap(bizEvent.getSelectFields());
            addClientFilter(requires);
            EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.DataFlowTrigger;
            // The pair of trigger type and dataFlowTriggerId identifies this binding, and disable
            // must pass the same pair and entity number to detach it.
            cn.getFactory().attachEvents(cn, iscHub, type, dataFlowTriggerId, bizEvent.getEntityNumber(), bizEvent.getEvents(), requires);
        }
    }

    private void addClientFilter(Map<String, Object> requires) {
        // Filters are added only when the event's log level is not DEFAULT, so configured filters
        // are ignored at DEFAULT level.
        if (bizEvent.getLogLevel() != LoggerLevelEnum.DEFAULT) {
            List<Map<String, Object>> prepareFilter = bizEvent.getFilters();
            // An empty filter list leaves requires unchanged.
            if (prepareFilter.size() > 0) {
                List<Map<String, Object>> filters = DataCopyTaskUtil.parseFilters(prepareFilter);
                requires.put("#FILTERS", filters);//客户端过滤条件
                LoggerLevelEnum level = bizEvent.getLogLevel();
                // The level is stored next to the parsed filters so both travel in the same
                // requires map.
                requires.put("#FILTER_LOGGER_LEVEL", level);//客户端过滤条件满足时的日志等级
                // Each raw filter's filter_column is also handed to SQLUtil.setRequires on the
                // same map, after the parsed filters are stored.
                for(Map<String,Object> map: prepareFilter) {
                    SQLUtil.setRequires(requires, D.s(map.get("filter_column")));
                }
            }
        }
    }

    @Override
    public void disable() {
        try (ConnectionWrapper cn = c.getConnection()) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.DataFlowTrigger;
            cn.getFactory().detachEvents(cn, iscHub, type, dataFlowTriggerId, bizEvent.getEntityNumber());
        }
    }

    @Override
    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        // The total count rises before the task is built, so it is already counted if the
        // FiberTask constructor throws.
        stream.getCounter().incTotalCount();
        // The task gets both the event's configured params and the params of this call.
        return new FiberTask(stream, startNodeId, bizEvent.getParams(), params);
    }

    public Connector getConnector() {
        return c;
    }
}
