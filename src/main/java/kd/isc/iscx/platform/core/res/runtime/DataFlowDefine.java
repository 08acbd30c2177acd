/*
 * Holds one data flow definition, built from a configuration entity and served from
 * CacheableObjectManager under the entity type "iscx_data_flow_define". The constructor reads
 * basic settings and the JSON define, resolves the event model, connectors and parameters, and
 * parses the diagram into a Flow. It then sizes the work area from the number of terminal nodes
 * and checks that each configured notice uses the event model's parameter data model. The trigger
 * is not set by the constructor. initTrigger sets it later, and only once. Runtime callers read
 * retry delays, batch size, connectors by alias and freshly evaluated parameter values.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

public final class DataFlowDefine implements ObjectSizeIgnored {

    static {
        // Registered in the static initializer so that get(id) can build instances on a cache
        // miss.
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataFlowDefine>() {

            @Override
            public String entityType() {
                return "iscx_data_flow_define";
            }

            @Override
            public DataFlowDefine create(DynamicObject cfg) {
                return new DataFlowDefine(cfg);
            }

            @Override
            public Class<DataFlowDefine> target() {
                return DataFlowDefine.class;
            }
        });
    }

    private int max_threads;
    private LoggerLevel log_level;
    private int work_area_size;
    private long job_mutex;
    private int max_retry_times;
    private int[] retry_interval;
    private long id;
    private String number;
    private Object name;
    private int version;
    private long data_flow_trigger_id;
    private String data_flow_trigger_number;
    private long data_flow_res_id;
    private Map<String, Connector> connectors;
    private Map<String, Object> params;
    private Flow flow;

    private DataStreamTrigger trigger;
    private int checkpoint;

    private AbstractEventModel event;

    private NoticeSend failed_notice;
    private NoticeSend success_notice;

    private long start_mq_topic;
    private long end_mq_topic;

    private int terminal_node_count;

    private boolean enabled;
    private int priority;

    /**
     * Default cap on the work area. The system property ISCX_MAX_WORK_AREA_SIZE overrides it, and
     * an unparsable value falls back to 4999.
     */
    private static int MAX_WORK_AREA_SIZE = 5000;

    static {
        try {
            MAX_WORK_AREA_SIZE = D.i(System.getProperty("ISCX_MAX_WORK_AREA_SIZE", "5000"));
        } catch (Throwable e) {
            MAX_WORK_AREA_SIZE = 4999;
        }
    }

    @SuppressWarnings("unchecked")
    DataFlowDefine(DynamicObject cfg) {
        // define_json_tag holds the JSON with the event, connectors, params, priority and diagram
        // sections.
        Map<String, Object> json = (Map) Json.toObject(cfg.getString("define_json_tag"));
        setBasics(cfg);
        // The event model must be set before the notices are validated, because that check and
        // evalParamValues read its parameters.
        setEventModel(json);
        setConnectors(json);
        setParams(json);
        this.priority = D.i(json.get("priority"));

        this.flow = DataFlowParser.parse(this, (Map<String, Object>) json.get("diagram"));
        this.terminal_node_count = DataFlowParser.calcTerminalNodeCount(flow);
        // The work area is raised to at least twice (terminal nodes + 1) and then capped. For
        // example, a configured 10 with 7 terminal nodes gives max(10, 16) = 16, and min(16, 5000)
        // keeps 16. The cap is applied last, so it wins over a very large terminal count.
        this.work_area_size = Math.max(work_area_size, (terminal_node_count + 1) * 2);
        this.work_area_size = Math.min(work_area_size, MAX_WORK_AREA_SIZE);

        setFailedNotice(cfg);
        setSuccessNotice(cfg);
    }

    private void setFailedNotice(DynamicObject cfg) {
        long failed_notice = D.l(cfg.get("failed_notice_id"));
        // An id of 0 means no failure notice. A non-zero id must resolve to a notice whose input
        // data model equals the event parameters, otherwise construction fails.
        if (failed_notice != 0L) {
            this.failed_notice = (NoticeSend) ResourceUtil.getResource(failed_notice);
            if (!getEventParams().equals(this.failed_notice.getInput())) {
                String message = String.format(ResManager.loadKDString("失败时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“%s”的通知发送。", "DataFlowDefine_6", "isc-iscx-platform-core"), getEventParams());
                throw new IscBizException(message);
            }
        }
    }

    private void setSuccessNotice(DynamicObject cfg) {
        long success_notice = D.l(cfg.get("success_notice_id"));
        // Same rule as the failure notice: 0 means none, and a mismatched data model aborts
        // construction.
        if (success_notice != 0L) {
            this.success_notice = (NoticeSend) ResourceUtil.getResource(success_notice);
            if (!getEventParams().equals(this.success_notice.getInput())) {
                String message = String.format(ResManager.loadKDString("完成时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“%s”的通知发送。", "DataFlowDefine_7", "isc-iscx-platform-core"), getEventParams());
                throw new IscBizException(message);
            }
        }
    }

    private void setEventModel(Map<String, Object> json) {
        this.event = (AbstractEventModel) ResourceUtil.getResource(D.l(json.get("event")));
    }

    public int getPriority() {
        return priority;
    }

    public Flow getFiberFlow() {
        return flow;
    }

    public DataStreamTrigger getTrigger() {
        return trigger;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return D.s(name);
    }

    public int getVesion() {
        return version;
    }

    public long getDataFlowResId() {
        return data_flow_res_id;
    }

    public long getDataFlowTriggerId() {
        return data_flow_trigger_id;
    }

    public String getDataFlowTriggerNumber() {
        return data_flow_trigger_number;
    }

    public int getTerminalNodeCount() {
        return terminal_node_count;
    }

    public int getMaxRetryTimes() {
        return max_retry_times;
    }

    /**
     * Configured delays are used by position. Past the end of the list the delay grows linearly.
     * For example, with 3 configured delays, index 5 gives max(7, 35) = 35, and with none
     * configured index 0 gives 7.
     */
    public int getRetryInterval(int index) {
        if (index < retry_interval.length) {
            return retry_interval[index];
        }
        return Math.max(7, index * 7);
    }

    public int getMaxThreads() {
        return max_threads;
    }

    public String getEventType() {
        return event.getResourceType().getNumber();
    }

    public AbstractEventModel getEventModel() {
        return event;
    }

    public long getStartMqTopic() {
        return start_mq_topic;
    }

    public long getEndMqTopic() {
        return end_mq_topic;
    }

    public long getJobMutex() {
        return job_mutex;
    }

    public LoggerLevel getLoggerLevel() {
        return log_level;
    }

    public int getWorkAreaSize() {
        return work_area_size;
    }

    public int getCheckPoint() {
        return checkpoint;
    }

    /**
     * Splits the work area across threads with a floor of 2. For example, 16 / 4 gives 4, and 16 /
     * 10 gives 1, which is raised to 2. max_threads is at least 1, so the division never divides
     * by zero.
     */
    public int getMaxBatchSize() {
        return Math.max(2, work_area_size / max_threads);
    }

    /**
     * Script-valued parameters are evaluated again on every call. The map is then narrowed by the
     * event parameters' data type.
     */
    public Map<String, Object> evalParamValues() {
        Map<String,Object> params = new LinkedHashMap<>(this.params.size());
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Script) {
                value = ((Script) value).eval();
            }
            params.put(e.getKey(), value);
        }
        return getEventParams().getDataType().narrow(params);
    }

    public String digest(Map<String, Object> params) {
        return getEventParams().digest(params);
    }

    private AbstractDataModel getEventParams() {
        return event.getParams();
    }

    public Map<String, Connector> getConnectors() {
        return connectors;
    }

    /**
     * An unknown alias throws instead of returning null, so callers never receive a missing
     * connector.
     */
    public Connector getConnector(String alias) {
        Connector c = connectors.get(alias);
        if (c != null) {
            return c;
        }
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("数据流定义没有指定别名为“%s”的连接器。", "DataFlowDefine_8", "isc-iscx-platform-core"), alias));
    }

    public NoticeSend getFailedNotice() {
        return failed_notice;
    }

    public NoticeSend getSuccessNotice() {
        return success_notice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void setBasics(DynamicObject cfg) {
        this.id = cfg.getLong("id");
        this.number = cfg.getString("number");
        this.name = cfg.get("data_flow_trigger.name");
        this.data_flow_res_id = cfg.getLong("data_flow_id");
        this.data_flow_trigger_id = cfg.getLong("data_flow_trigger_id");
        this.data_flow_trigger_number = cfg.getString("data_flow_trigger.number");
        // The enabled flag is copied from the trigger when the definition is built, not read live.
        this.enabled = DataFlowTrigger.get(data_flow_trigger_id).isEnabled();
        // Lower bounds keep at least one thread, a work area of at least 1 and a checkpoint of at
        // least 5.
        this.max_threads = Math.max(1, cfg.getInt("max_threads"));
        this.log_level = LoggerLevel.valueOf(cfg.getString("log_level"));
        this.work_area_size = Math.max(1, cfg.getInt("work_area_size"));

        this.job_mutex = cfg.getLong("job_mutex_id");

        this.max_retry_times = cfg.getInt("max_retry_times");
        this.retry_interval = parseRetryInterval(cfg);

        this.version = cfg.getInt("version");
        this.checkpoint = Math.max(5, cfg.getInt("checkpoint"));

        this.start_mq_topic = cfg.getLong("start_mq_topic_id");
        this.end_mq_topic = cfg.getLong("end_mq_topic_id");
    }

    private int[] parseRetryInterval(DynamicObject cfg) {
        // The configured text is wrapped in brackets and evaluated as a list script. For example,
        // "1,5,10" becomes [1, 5, 10].
        List<?> list = (List<?>)Script.compileSimpleScript("[" + cfg.getString("retry_interval") + "]").eval();
        int[] retry_interval = new int[list.size()];
        int index = -1;
        for (Object o : list) {
            int minutes = D.i(o);
            // Non-positive or unparsable-to-positive entries become 7. Pre-increment fills slots
            // 0, 1, 2, and so on, in list order.
            retry_interval[++index] = minutes <= 0 ? 7: minutes;
        }
        return retry_interval;
    }

    @SuppressWarnings("unchecked")
    private void setParams(Map<String, Object> json) {
        Map<String, String> params = (Map<String, String>) json.get("params");
        Map<String, Object> map = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue();
            // A value wrapped in <% %> is compiled as a script with the delimiters stripped, so
            // "<%a+1%>" becomes the script "a+1". Other values stay literal strings.
            if (value.startsWith("<%") && value.endsWith("%>")) {
                Script expr = Script.compileSimpleScript(value.substring(2, value.length() - 2));
                map.put(e.getKey(), expr);
            } else {
                map.put(e.getKey(), value);
            }
        }
        this.params = map;
    }

    @SuppressWarnings("unchecked")
    private void setConnectors(Map<String, Object> json) {
        Map<String, Map<String, Object>> connectors = (Map<String, Map<String, Object>>) json.get("connectors");
        Map<String, Connector> map = new LinkedHashMap<>(connectors.size());
        for (Map.Entry<String, Map<String, Object>> e : connectors.entrySet()) {
            // Each alias maps to the connector whose id is stored in that alias's entry. The
            // finished map is read-only, so getConnectors callers cannot change it.
            Connector c = Connector.get(D.l(e.getValue().get("id")));
            map.put(e.getKey(), c);
        }
        this.connectors = Collections.unmodifiableMap(map);
    }

    void initTrigger(Connector connector, String startNodeId) {
        // The trigger can be set only once. A second call throws UnsupportedOperationException.
        if (this.trigger == null) {
            this.trigger = event.createTrigger(connector, data_flow_trigger_id, startNodeId, priority);
        } else {
            throw new UnsupportedOperationException(ResManager.loadKDString("触发器已设置。", "DataFlowDefine_5", "isc-iscx-platform-core"));
        }
    }

    public static DataFlowDefine get(long id) {
        return CacheableObjectManager.get(DataFlowDefine.class, id);
    }


}
