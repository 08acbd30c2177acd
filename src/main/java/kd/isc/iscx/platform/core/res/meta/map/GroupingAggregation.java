/*
 * Builds a grouping-aggregation data handler from its details map and reduces that configuration
 * to a CRC32 fingerprint. The fingerprint covers the batch id algorithm and every mapping entry.
 * Each mapping entry becomes a target assembler plus a source evaluator, and the group-by
 * evaluators are kept in entry order so that calcGroupKey can turn a row into a comma-joined key.
 * build installs a GroupingAggrApplication as the node's business logic. It also registers, at
 * most once per flow, a root-level completion listener that calls GroupingAggrApplication.finish
 * for the current fiber task. The nested parser creates instances from resource details.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * 分组聚合
 */
public class GroupingAggregation extends AbstractDataHandler {

    private final EvaluatorX[] groupBy;
    /**
     * Each entry holds the target-column assembler, the source-column evaluator, the group-by flag
     * and the aggregation expression, which can be null.
     */
    private final Quad<PropertyAssemblerX, EvaluatorX, Boolean, String>[] mapping; // left,   right, is_group
    private final int max_entries_size;
    /**
     * Fingerprint of the batch id algorithm and of every mapping entry in order, so reordering or
     * editing any entry changes it.
     */
    private final long crc;
    private final boolean has_entries;
    private final boolean empty_aggr_supported;
    private final boolean is_global;
    private final String batch_id_algo;

    @SuppressWarnings("unchecked")
    protected GroupingAggregation(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        CRC32 crc = new CRC32();

        is_global = D.x(details.get("is_global"));
        batch_id_algo = (String) details.get("batch_id_algo");
        int max_entries_size = D.i(details.get("max_entries_size"));
        // A global aggregation ignores the configured size and always stores -1.
        if (is_global) {
            max_entries_size = -1;
        }
        this.max_entries_size = max_entries_size;
        empty_aggr_supported = D.x(details.get("empty_aggr_supported"));

        // String.valueOf turns a null algorithm into "null" instead of throwing, and the newline
        // keeps it from running into the first entry's text.
        crc.update(String.valueOf(batch_id_algo).getBytes(D.UTF_8));
        crc.update('\n');
        List<Map<String, Object>> entries = (List) details.get("mapping_entries");
        List<Quad<PropertyAssemblerX, EvaluatorX, Boolean, String>> mapping = new ArrayList<>(entries.size());
        List<EvaluatorX> groupBy = new ArrayList<>(3);
        boolean has_entries = false;
        for (Map<String, Object> item : entries) {
            boolean isGroupBy = D.x(item.get("is_group_by"));
            String aggrExpr = D.s(item.get("aggr_expr"));
            String tar_column = D.s(item.get("tar_column"));
            String src_column = D.s(item.get("src_column"));
            // Newline separators keep fields apart, so "ab"+"c" and "a"+"bc" hash differently. The
            // group-by flag is hashed too, so flipping it alone changes the CRC.
            crc.update((tar_column + '\n' + src_column + '\n' + aggrExpr + '\n' + isGroupBy).getBytes(D.UTF_8));
            PropertyAssemblerX a = new PropertyAssemblerX(tar_column, 0);
            EvaluatorX e = EvaluatorXFactory.get(src_column, null, a);
            mapping.add(new Quad<>(a, e, isGroupBy, aggrExpr));

            // A group-by entry feeds the key. A non-group entry with no aggregation expression
            // marks the handler as carrying per-row entries.
            if (isGroupBy) {
                groupBy.add(e);
            } else {
                if (aggrExpr == null) {
                    has_entries = true;
                }
            }
        }
        this.has_entries = has_entries;
        this.groupBy = groupBy.toArray(new EvaluatorX[groupBy.size()]);
        this.mapping = mapping.toArray(new Quad[mapping.size()]);
        this.crc = crc.getValue();
    }

    public boolean isEmptyAggrSupported() {
        return empty_aggr_supported;
    }

    public boolean isGlobal() {
        return is_global;
    }

    public long getCRC() {
        return crc;
    }

    public String getBatchIdAlgo() {
        return batch_id_algo;
    }

    public int getMaxEntriesSize() {
        return max_entries_size;
    }

    public boolean hasEntries() {
        return has_entries;
    }

    public int getMappingCount() {
        return mapping.length;
    }

    public int getGroupByCount() {
        return groupBy.length;
    }

    public Quad<PropertyAssemblerX, EvaluatorX, Boolean, String> getMapping(int index) {
        return mapping[index];
    }

    // 注意：必须天然保持列顺序
    public String calcGroupKey(Map<String, Object> row) {
        StringBuilder key = new StringBuilder();
        for (EvaluatorX e : groupBy) {
            if (key.length() > 0) {
                key.append(',');
            }
            Object value = e.eval(row);
            key.append(value);
        }
        return key.toString();
    }

    @Override
    public boolean isFiberTerminal() {
        return true;
    }

    @Override
    public List<SystemInfo> requiredConnectors() {
        return Collections.emptyList();
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        node.biz(new GroupingAggrApplication(this));
        attachListener(node.getFlowBuilder());
    }

    // attaches the completion listener only once per flow
    private static void attachListener(FlowBuilder builder) {
        if (builder.getAttribute("GAL") == null) {
            builder.setAttribute("GAL", "TRUE");
            builder.getRootBuilder().listener(Event.ON_COMPLETED, new Listener() {
                @Override
                public void execute(Execution e) {
                    FiberTask fiberTask = FiberTask.getCurrentTask(e);
                    GroupingAggrApplication.finish(fiberTask);
                }
            });
        }
    }

    public static final class GroupingAggregationParser extends ResourceType {

        public GroupingAggregationParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new GroupingAggregation(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }
}
