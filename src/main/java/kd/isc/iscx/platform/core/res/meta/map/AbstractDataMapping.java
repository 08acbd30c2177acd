/*
 * Base class for mappings between an input model and an output model, attached to two systems in
 * the slots $src and $tar. requiredConnectors declares those slots with the models' scope names.
 * The public build picks the matching connectors out of the map and hands them to the subclass
 * build. doMapping converts rows either singly or as two lists paired by position. test opens
 * connections for both slots and runs doMapping on mock input, choosing list or single-row mode by
 * the concrete mapping class.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

/**
 * 数据映射处理的抽象类。
 * 映射是指，将输入数据模型的数据，根据规则，转换成另外一种数据模型的数据。
 */
public abstract class AbstractDataMapping extends AbstractDataHandler {

    protected AbstractDataMapping(long id, String number, String name, ResourceType resourceType,
                                  Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

    public final boolean isFiberTerminal() {
        return false;
    }

    @Override
    public final List<SystemInfo> requiredConnectors() {
        // The slot keys $src and $tar must match the keys read in build and test.
        return Arrays.asList(new SystemInfo("$src", input.getScopeName(),
                        ResManager.loadKDString("来源系统", "AbstractDataMapping_1", "isc-iscx-platform-core")),
                new SystemInfo("$tar", output.getScopeName(),
                        ResManager.loadKDString("目标系统", "AbstractDataMapping_2", "isc-iscx-platform-core")));
    }

    @Override
    public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        Connector $src = connectors.get("$src");
        Connector $tar = connectors.get("$tar");
        // A slot missing from the map is passed on as null.
        build(node, details, $src, $tar);
    }

    protected abstract void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar);

    public abstract void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar);

    /**
     * Rows are paired by position. _tars must hold at least as many rows as _srcs, or itt.next
     * throws NoSuchElementException; extra target rows are left untouched.
     */
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        Iterator<Map<String, Object>> its = _srcs.iterator();
        Iterator<Map<String, Object>> itt = _tars.iterator();

        while (its.hasNext()) {
            Map<String, Object> src = its.next();
            Map<String, Object> tar = itt.next();

            doMapping($src, $tar, src, tar);
        }
    }

    @Override
    public boolean supportsTest() {
        return true;
    }

    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        Connector srcCn = connectors.get("$src");
        Connector tarCn = connectors.get("$tar");

        // Both connections are closed when the block ends, including on exceptions. If a connector
        // is missing, getConnection on null throws, and any connection already opened is closed.
        try (ConnectionWrapper $src = srcCn.getConnection(); ConnectionWrapper $tar = tarCn.getConnection()) {
            // ScriptMappingX maps whole lists: each mock input row gets a fresh StructValue of the
            // output type, so 3 input rows give a list of 3 mapped structs.
            if (this instanceof ScriptMappingX) {
                List<Map<String, Object>> params = MockTestUtil.getInputsForList(getInput(), (List<Map<String, Object>>) input);
                List<Map<String, Object>> tar = new ArrayList<>(params.size());

                for (Map<String, Object> src : params) {
                    tar.add(new StructValue(getOutput().getDataType()));
                }

                doMapping($src, $tar, params, tar);

                return tar;
            } else if (this instanceof ScriptMapping || this instanceof FieldMapping) {
                // ScriptMapping and FieldMapping map one row into one new StructValue; any other
                // subclass gets null from test.
                Map<String, Object> params = MockTestUtil.getInputsForMap(getInput(), (Map<String, Object>) input);
                Map<String, Object> tar = new StructValue(getOutput().getDataType());

                doMapping($src, $tar, params, tar);

                return tar;
            } else {
                return null;
            }
        }
    }
}
