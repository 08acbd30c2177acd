/*
 * Base for data-load resources that take records shaped by an input data model and write them to a
 * target system reached through the connector slot "$tar". The constructor reads both model ids
 * from the details map, rejects a configuration whose input and output ids are equal, and resolves
 * both models through the object cache. Flow building narrows the connector map to the single
 * "$tar" connector before handing off to the subclass. test() gets the subclass's consumer
 * application, opens a connection, and runs either a batch or a single-record invocation on mock
 * inputs.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockExecutionUtil;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

public abstract class AbstractDataConsumer extends Resource implements DataHandler {

    private AbstractDataModel input;
    private AbstractDataModel output;

    protected AbstractDataConsumer(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // The nested "input"/"id" and "output"/"id" values are compared as longs, so two
        // references to the same model fail here before any cache lookup.
        long input = D.l(ResourceUtil.getValue(details, "input", "id"));
        long output = D.l(ResourceUtil.getValue(details, "output", "id"));
        if (input == output) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("数据加载（%s）的输入/输出不允许是同一个数据模型。", "AbstractDataConsumer_3", "isc-iscx-platform-core", new Object[0]),
                    this));
        }
        // Both casts throw ClassCastException if the cached resource for an id is not an
        // AbstractDataModel.
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
    }

    @Override
    public final AbstractDataModel getInput() {
        return input;
    }

    @Override
    public final AbstractDataModel getOutput() {
        return output;
    }

    @Override
    public final boolean isFiberTerminal() {
        return false;
    }

    @Override
    public final List<SystemInfo> requiredConnectors() {
        // The "$tar" key declared here must match the key that build and test read from the
        // connector map.
        return Collections.singletonList(new SystemInfo(
                "$tar", getScopeName(), ResManager.loadKDString("目标系统", "AbstractDataConsumer_2", "isc-iscx-platform-core", new Object[0])));
    }

    @Override
    public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        Connector $tar = connectors.get("$tar");
        // If the map has no "$tar" entry, the subclass receives a null connector.
        build(node, details, $tar, batchMode);
    }

    protected abstract void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode);

    /**
     * test() dispatches on the runtime type of this result: a batch consumer, a single-record
     * consumer, or anything else, which makes test() return null.
     */
    public abstract Object getDataConsumerApplication(Connector connector);

    @Override
    public boolean supportsTest() {
        return true;
    }

    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        Connector tarCn = connectors.get("$tar");
        Object application = getDataConsumerApplication(tarCn);
        // try-with-resources closes the connection after either invocation, including when it
        // throws.
        try (ConnectionWrapper cn = tarCn.getConnection()) {
            if (application instanceof AbstractDataBatchConsumerApplication) {
                return testInvokeWithBatch(input, cn, (AbstractDataBatchConsumerApplication) application);
            } else if (application instanceof AbstractDataConsumerApplication) {
                return testInvokeWithOne(input, cn, (AbstractDataConsumerApplication) application);
            } else {
                return null;
            }
        }
    }

    /**
     * Each mock input map becomes one Data entry with an empty StructValue of the output model's
     * type. doBatch runs with a null stream and is expected to fill each entry's output map. The
     * outputs are then collected in the same order as the inputs.
     */
    private List<Map<String, Object>> testInvokeWithBatch(Object inputJson, ConnectionWrapper cn, AbstractDataBatchConsumerApplication batchConsumerApplication) {
        List<Map<String, Object>> params = MockTestUtil.getInputsForList(getInput(), (List) inputJson);
        List<AbstractBatchApplication.Data> memBatch = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            memBatch.add(new AbstractBatchApplication.Data(null, null, param, new StructValue(getOutput().getDataType())));
        }

        batchConsumerApplication.doBatch(null, cn, memBatch);
        List<Map<String, Object>> outputData = new ArrayList<>(memBatch.size());
        for (AbstractBatchApplication.Data batch : memBatch) {
            outputData.add(batch.getOutput());
        }
        return outputData;
    }

    private Map<String, Object> testInvokeWithOne(Object inputJson, ConnectionWrapper cn, AbstractDataConsumerApplication dataConsumerApplication) {
        Map<String, Object> params = MockTestUtil.getInputsForMap(getInput(), (Map) inputJson);

        Map<String, Object> outputData;
        // A web API application is given a mock execution that holds the input params under the
        // input model's variable name and an empty output struct under the output model's variable
        // name. Every other application is invoked with a null execution.
        if (dataConsumerApplication instanceof XWebAPIApplication) {
            Map<String, Object> mockExecutionParams = new HashMap<>();
            mockExecutionParams.put(getInput().getVariableName(), params);
            mockExecutionParams.put(getOutput().getVariableName(), new StructValue(getOutput().getDataType()));
            Execution mockExecution = MockExecutionUtil.createMockExecution(mockExecutionParams);
            outputData = dataConsumerApplication.invoke(mockExecution, cn, params);
        } else {
            outputData = dataConsumerApplication.invoke(null, cn, params);
        }
        return outputData;
    }


}
