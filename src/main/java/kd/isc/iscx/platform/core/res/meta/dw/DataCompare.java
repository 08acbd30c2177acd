/*
 * Turns a data comparison resource's page details into settings, then supplies the application
 * that compares records against a target system. The constructor loads the input and output models
 * from the cache and sets every field from `details`, including a nested map of per-field
 * difference limits that `getDiffLimit` later walks by parent-field path. `build` picks the batch
 * or single-record application from its `batchMode` argument. `getDataCompareApplication` and
 * `test` pick by `batchSize` instead, so a mock test can run either path with a null execution.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.AbstractCollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.util.Numeric;
import kd.isc.iscb.util.script.util.Symbol;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class DataCompare extends Resource implements DataHandler, BatchSupportable {
    private AbstractDataModel input;
    private AbstractDataModel output;
    // 对应页面参数 batch_size，可能为0
    private int batchSize;

    private Map<String, List<String>> judgeFields;

    // 空字符串与null值是否视为一致
    private boolean emptyIsSameAsNull;
    private Map<String, Object> comparedFieldsMap;
    private Map<String, Object> queryFieldsMap;
    /**
     * Holds state names joined by '+', read only by `shouldStopFiber`.
     */
    private String abort_fiber_when;
    /**
     * Nested map keyed by the segments of dotted field names; each leaf is a parsed number or a
     * predicate `Script`.
     */
    private Map<String, Object> diff_limits;

    public static class DataCompareParser extends ResourceType {
        public DataCompareParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataCompare(id, number, name, this, details);
        }
    }

    private DataCompare(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);

        // The ids sit under `details` at input.id and output.id; the cache lookups below fail with
        // a cast error if the resource is not an `AbstractDataModel`.
        long input = D.l(ResourceUtil.getValue(details, "input", "id"));
        long output = D.l(ResourceUtil.getValue(details, "output", "id"));
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);

        // Must be non-null, because `initDiffLimits` iterates it directly.
        List<Map<String, Object>> fields = (List) details.get("fields");
        diff_limits = initDiffLimits(fields);

        comparedFieldsMap = Util.initRequiresMap(fields);
        // The loop below adds the input's primary-key fields here with value 1, so the query
        // always covers the keys used to match records.
        queryFieldsMap = Util.initRequiresMap(fields);
        // 查询字段默认勾选主键字段
        for (Field f : this.input.getDataType().getPrimaryKeyFields()) {
            queryFieldsMap.put(f.getName(), 1);
        }
        judgeFields = Util.initJudgeFields(fields);

        this.batchSize = D.i(details.get("batch_size"));
        this.emptyIsSameAsNull = D.x(details.get("empty_is_same_as_null"));
        this.abort_fiber_when = StringUtil.trim((String) details.get("abort_fiber_when"), "");
    }

    public boolean emptyIsSameAsNull() {
        return emptyIsSameAsNull;
    }

    /**
     * For each field with a diff_limit, the dotted field_name is split into a path. For example,
     * "a.b.c" with limit "5" yields {a={b={c=5}}}. Fields whose diff_limit converts to null are
     * skipped.
     */
    private Map<String, Object> initDiffLimits(List<Map<String, Object>> fields) {
        Map<String, Object> diff_limits = new HashMap<String, Object>(4);
        for (Map<String, Object> field : fields) {
            String diff_limit = D.s(field.get("diff_limit"));
            if (diff_limit == null) continue;
            String[] path = D.s(field.get("field_name")).split("\\.");
            String lastKey = path[path.length - 1];
            getMap(diff_limits, path).put(lastKey, parseDiffLimit(diff_limit));
        }
        return diff_limits;
    }

    /**
     * Strings where every character passes `Symbol.isNumber` become numbers, and anything else
     * must compile to a predicate script. An empty string passes `isNumber`, because the loop has
     * nothing to reject.
     */
    private Object parseDiffLimit(String diff_limit) {
        if (isNumber(diff_limit)) {
            return Numeric.parse(diff_limit);
        }
        Script script = Script.compileSimpleScript(diff_limit);
        if (script.getProgram().isPredicate()) {
            return script;
        } else {
            throw new IllegalArgumentException("'" + diff_limit + "' is invalid expr.");
        }
    }

    private boolean isNumber(String diff_limit) {
        int j = diff_limit.length();
        for (int i = 0; i < j; i++) {
            char c = diff_limit.charAt(i);
            if (!Symbol.isNumber(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Descends all path segments except the last, creating a `HashMap` where a segment is missing
     * or holds a non-map value. It returns the map that should hold the leaf key.
     */
    private Map<String, Object> getMap(Map<String, Object> map, String[] path) {
        for (int i = 0; i < path.length - 1; i++) {
            Object value = map.get(path[i]);
            if (value instanceof Map) {
                map = (Map) value;
            } else {
                map.put(path[i], value = new HashMap<String, Object>(4));
                map = (Map) value;
            }
        }
        return map;
    }

    public Map<String, Object> getDiffLimits() {
        return diff_limits;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public Map<String, Object> getComparedFieldsMap() {
        return comparedFieldsMap;
    }

    public Map<String, Object> getQueryFieldsMap() {
        return queryFieldsMap;
    }

    public Map<String, List<String>> getJudgeFields() {
        return judgeFields;
    }

    /**
     * An exact match stops the fiber. Otherwise the first occurrence of `state` must start the
     * string or follow a '+'. For example, with "ignored+failed", state "failed" is found at index
     * 8 and index 7 is '+', so the result is true.
     */
    public boolean shouldStopFiber(String state) {
        if (abort_fiber_when.equals(state)) {
            return true;
        }

        int i = abort_fiber_when.indexOf(state);
        if (i < 0) {
            return false;
        }
        if (i == 0) {
            return true;
        }
        return abort_fiber_when.charAt(i - 1) == '+';
    }

    @Override
    public boolean isFiberTerminal() {
        return false;
    }

    @Override
    public List<SystemInfo> requiredConnectors() {
        return Collections.singletonList(new SystemInfo("$tar", getScopeName(), ResManager.loadKDString("目标系统", "AbstractDataConsumer_2", "isc-iscx-platform-core", new Object[0])));
    }

    @Override
    public AbstractDataModel getInput() {
        return input;
    }

    @Override
    public AbstractDataModel getOutput() {
        return output;
    }

    @Override
    public boolean isBatchMode() {
        // A page value of 0 or 1 both mean single-record mode.
        return batchSize > 1;
    }

    /**
     * Follows each parent's field name one level down the nested limit map, returning null as soon
     * as a level is missing. Parents [a, b] and field c read diff_limits.a.b.c.
     */
    public Object getDiffLimit(List<DataCompareUtil.Item> parentFields, String field) {
        Map<String, Object> diff_limits = this.diff_limits;
        for (DataCompareUtil.Item parent : parentFields) {
            diff_limits = (Map) diff_limits.get(parent.getField());
            if (diff_limits == null) {
                return null;
            }
        }
        return diff_limits.get(field);
    }

    /**
     * Uses the `batchMode` argument rather than `batchSize`. After the application completes, the
     * `StopOnIgnored` listener is registered against the output model.
     */
    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        Connector $tar = connectors.get("$tar");
        if (batchMode) {
            node.biz(new DataCompareXApplication(this, $tar), WAIT_FOR_BATCH_TASK);
        } else {
            node.biz(new DataCompareApplication(this, $tar));
        }
        node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
    }

    /**
     * Walks the input schema along the parent fields, resolving each one to a nested struct. It
     * returns null when any step has no struct schema.
     */
    public StructSchema getStructSchema(List<DataCompareUtil.Item> parentFields, String field) {
        StructSchema schema = getInput().getDataType();
        for (DataCompareUtil.Item parent : parentFields) {
            schema = getFieldSchema(schema.getField(parent.getField()));
            if (schema == null) {
                return null;
            }
        }
        return getFieldSchema(schema.getField(field));
    }

    public Object getDataCompareApplication(Connector $tar) {
        if (batchSize > 1) {
            return new DataCompareXApplication(this, $tar);
        }
        return new DataCompareApplication(this, $tar);
    }

    /**
     * A struct is returned as is, a reference yields its entity, and a collection yields its
     * element type only when that is a struct. All other types give null.
     */
    private StructSchema getFieldSchema(Field field) {
        if (field == null) {
            return null;
        }
        DataType t = field.getType();
        if (t instanceof StructSchema) {
            return (StructSchema) t;
        }
        if (t instanceof RefSchema) {
            return ((RefSchema) t).getEntity();
        }
        if (t instanceof AbstractCollectionDataType) {
            DataType et = ((AbstractCollectionDataType) t).getElementType();
            if (et instanceof StructSchema) {
                return (StructSchema) et;
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean supportsTest() {
        return true;
    }

    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        Connector tarCn = connectors.get("$tar");
        Object application = getDataCompareApplication(tarCn);
        if (application instanceof DataCompareXApplication) {
            return testInvokeX(input, (DataCompareXApplication) application);
        } else if (application instanceof DataCompareApplication) {
            return testInvoke(input, (DataCompareApplication) application);
        }
        return null;
    }

    /**
     * Each input record is wrapped with an empty output `StructValue` of the output type.
     * `doBatch` fills these outputs in place, and they are then collected in input order.
     */
    private List<Map<String, Object>> testInvokeX(Object inputJson, DataCompareXApplication compareXApplication) {
        List<Map<String, Object>> params = MockTestUtil.getInputsForList(this.getInput(), (List) inputJson);
        List<AbstractBatchApplication.Data> memBatch = new ArrayList<AbstractBatchApplication.Data>(params.size());
        for (Map<String, Object> param : params) {
            memBatch.add(new AbstractBatchApplication.Data(null, null, param, new StructValue(getOutput().getDataType())));
        }
        // 批量比对
        compareXApplication.doBatch(null, memBatch);

        List<Map<String, Object>> output = new ArrayList<Map<String, Object>>(memBatch.size());
        for (AbstractBatchApplication.Data batch : memBatch) {
            output.add(batch.getOutput());
        }
        return output;
    }

    /**
     * Runs one comparison with a null execution, as the flow would without a running job.
     */
    private Map<String, Object> testInvoke(Object inputJson, DataCompareApplication compareApplication) {
        Map<String, Object> params = MockTestUtil.getInputsForMap(getInput(), (Map) inputJson);
        return compareApplication.invoke(null, params);
    }

}
