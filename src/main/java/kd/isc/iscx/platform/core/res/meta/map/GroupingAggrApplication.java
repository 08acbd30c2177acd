/*
 * Connects grouping aggregation nodes to the flow engine and to the data stream's shared
 * GroupingAggrContext. compile records each node's scope id with its GroupingAggregation in the
 * flow attribute GROUPING_AGGR_APPS and binds the input variable. The static hooks begin,
 * registerLocal and finishLocal look up that list for a stream task. begin and registerLocal
 * forward to the context for each aggregation whose input model equals the task query's output.
 * invoke hands each incoming row to the context and stops the node, while finish passes a fiber
 * task's params to the context. The hooks do nothing until compile has created the list.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public class GroupingAggrApplication implements Application {

    private final GroupingAggregation ga;
    /**
     * Set by compile; invoke reads its input row from this variable, so compile must run first.
     */
    private Variable var;

    public GroupingAggrApplication(GroupingAggregation ga) {
        this.ga = ga;
    }

    public void compile(VariableScope scope) {
        Flow flow = scope.getFlow();
        // The list is shared per flow; each compiled node appends one pair, keyed by its scope id,
        // which begin later uses as the node id.
        List<Pair<String, GroupingAggregation>> list = (List<Pair<String, GroupingAggregation>>) flow.getAttribute("GROUPING_AGGR_APPS");
        if (list == null) {
            list = new ArrayList<>(1);
            flow.setAttribute("GROUPING_AGGR_APPS", list);
        }
        list.add(new Pair<>(scope.getId(), ga));

        var = scope.retrieveVariable(ga.getInput().getVariableName());
    }

    public GroupingAggregation getGroupingAggregation() {
        return ga;
    }

    public void invoke(Execution e) {
        // Without a prior id no row is read; the fiber counts as completed only when
        // GroupingAggrContext.isEmptyAggr reports true for ga.
        if (e.getPriorId() == null) {
            if (GroupingAggrContext.isEmptyAggr(e, ga)) {
                FiberTask.incCompletedCount(e);
            }
            return;
        }

        Map<String, Object> row = (Map<String, Object>) e.get(var);
        // A missing row means the input variable was never filled; the message names the
        // aggregation.
        if (row == null) {
            String format = ResManager.loadKDString("分组聚合要求的数据（%s）未就绪。", "GroupingAggrApplication_0", "isc-iscx-platform-core");
            throw new IscBizException(String.format(format, ga));
        }

        DataStream stream = FiberTask.getCurrentTask(e).getStream();
        GroupingAggrContext ctx = stream.getGroupAggregationContext();
        // Rows go to the stream-wide context under this node's definition id.
        ctx.handle(ga, e.getDefine().getId(), row);

        DataFlowNodeExecutionSync.stop(e, true);
    }

    public static void begin(StreamTask streamTask) {
        List<Pair<String, GroupingAggregation>> list = (List<Pair<String, GroupingAggregation>>) streamTask.getFiberFlow().getAttribute("GROUPING_AGGR_APPS");
        if (list == null) {
            return;
        }
        AbstractDataModel model = streamTask.getQuery().getOutput();

        for (Pair<String, GroupingAggregation> p : list) {
            GroupingAggregation ga = p.getValue();
            // Only aggregations fed by this task's query output get a container; other
            // aggregations in the same flow are skipped.
            if (model.equals(ga.getInput())) {
                String nodeId = p.getKey();

                GroupingAggrContext ctx = streamTask.getStream().getGroupAggregationContext();
                ctx.registerLocalGroupContainer(streamTask, ga, nodeId);
            }
        }
    }

    public static void registerLocal(StreamTask streamTask, Map<String, Object> row) {
        Flow flow = streamTask.getFiberFlow();
        List<Pair<String, GroupingAggregation>> list = (List<Pair<String, GroupingAggregation>>) flow.getAttribute("GROUPING_AGGR_APPS");
        if (list == null) {
            return;
        }
        AbstractDataModel model = streamTask.getQuery().getOutput();

        for (Pair<String, GroupingAggregation> p : list) {
            GroupingAggregation ga = p.getValue();
            if (model.equals(ga.getInput())) {
                GroupingAggrContext ctx = streamTask.getStream().getGroupAggregationContext();
                ctx.registerLocal(ga, streamTask, row);
            }
        }
    }

    /**
     * Keyed by aggregation id, so two entries with the same GroupingAggregation id collapse into
     * one, and the later one wins.
     */
    public static Map<Long, GroupingAggregation> getGroupingAggregations(Flow flow) {
        List<Pair<String, GroupingAggregation>> list = (List<Pair<String, GroupingAggregation>>) flow.getAttribute("GROUPING_AGGR_APPS");
        if (list == null) {
            return Collections.emptyMap();
        }

        Map<Long, GroupingAggregation> map = new HashMap<>(list.size());
        for (Pair<String, GroupingAggregation> p : list) {
            GroupingAggregation ga = p.getValue();
            map.put(ga.getId(), ga);
        }
        return map;
    }

    public static void finishLocal(StreamTask streamTask) {
        Flow flow = streamTask.getFiberFlow();
        List<Pair<String, GroupingAggregation>> list = (List<Pair<String, GroupingAggregation>>) flow.getAttribute("GROUPING_AGGR_APPS");
        if (list == null) {
            return;
        }

        // finishLocal runs once per task, however many aggregations are registered, and only if
        // the list exists.
        DataStream stream = streamTask.getStream();
        GroupingAggrContext ctx = stream.getGroupAggregationContext();
        ctx.finishLocal(streamTask);
    }

    static void finish(FiberTask fiberTask) {
        // The fiber task's params serve as the row passed to ctx.finish.
        Map<String, Object> row = fiberTask.getParams();

        DataStream stream = fiberTask.getStream();
        GroupingAggrContext ctx = stream.getGroupAggregationContext();
        ctx.finish(row);
    }

}
