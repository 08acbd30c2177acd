/*
 * Runs a ScriptMappingX script over a batch of Data items. The inputs go into _srcs and the
 * outputs into _tars as parallel lists, with index i in both referring to the same item. A fresh
 * source and target connection is opened for each batch. The script context combines the mapping
 * context built from those connections, the two lists and the stream context. Breakpoint attach
 * and detach calls are passed straight to the script.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public class ScriptMappingXApplication extends AbstractBatchApplication implements DebuggerAction {
    private ScriptMappingX res;
    private Connector $src;
    private Connector $tar;

    protected ScriptMappingXApplication(ScriptMappingX res, Connector $src, Connector $tar, int batchSize) {
        super(res, batchSize);
        // The connectors are checked against the resource before any field is stored, so a
        // mismatched pair fails at construction.
        AbstractMappingApplication.checkConnectors(res, $src, $tar);
        this.res = res;
        this.$src = $src;
        this.$tar = $tar;
    }

    @Override
    public void doBatch(DataStream stream, List<Data> values) {
        List<Map<String, Object>> _srcs = getSrcList(values);
        List<Map<String, Object>> _tars = getTarList(values);
        // Try-with-resources closes both connections even when the script throws. The target
        // connection is closed first.
        try (ConnectionWrapper $src = this.$src.getConnection();
             ConnectionWrapper $tar = this.$tar.getConnection()) {
            Map<String, Object> ctx = createContext($src, $tar, _srcs, _tars);
            // Only the batch path adds stream context. doMapping evaluates without it.
            DataTaskUtil.appendStreamContext(stream, ctx);
            res.getScript().eval(ctx);
        }
    }

    private List<Map<String, Object>> getTarList(List<Data> values) {
        List<Map<String, Object>> _tars = new ArrayList<>(values.size());
        for (Data i : values) {
            _tars.add(i.getOutput());
        }
        return _tars;
    }

    private List<Map<String, Object>> getSrcList(List<Data> values) {
        List<Map<String, Object>> _srcs = new ArrayList<>(values.size());
        for (Data i : values) {
            _srcs.add(i.getInput());
        }
        return _srcs;
    }

    /**
     * Evaluates the script with connections owned by the caller, which are not closed here.
     */
    public static void doMapping(ScriptMappingX res, ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        Map<String, Object> ctx = createContext($src, $tar, _srcs, _tars);
        res.getScript().eval(ctx);
    }

    private static Map<String, Object> createContext(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        // Starts from the plain script-mapping context and adds the two row lists under the names
        // _srcs and _tars.
        Map<String, Object> ctx = ScriptMappingApplication.createMappingContext($src, $tar);
        ctx.put("_srcs", _srcs);
        ctx.put("_tars", _tars);
        return ctx;
    }

    @Override
    public void onAttachBreakpoint() {
        res.getScript().onAttachBreakpoint();
    }

    @Override
    public void onDetachBreakpoint() {
        res.getScript().onDetachBreakpoint();
    }
}
