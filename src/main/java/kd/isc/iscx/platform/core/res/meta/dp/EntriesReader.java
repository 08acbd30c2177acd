/*
 * A resource that reads the multi-row entries of a data combination, set up from a details map.
 * The constructor loads the DataComb resource by the id under "data_model" and takes the entry
 * model named by entry_alias. It fails with a separate message when that alias is undefined or
 * names a single-row reference model. It stores the key and sort field names, a required-field map
 * that always includes the foreign key, and a batch size. A batch size above 1 selects
 * EntriesReaderXApplication, and anything else selects EntriesReaderApplication. The combination
 * serves as both input and output model.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockExecutionUtil;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

public class EntriesReader extends Resource implements BatchSupportable {

    /**
     * Fields to read from the entry model, built from result_fields, with entry_fk_field always
     * added with value 1.
     */
    private Map<String, Object> requires;
    /**
     * Values of 0 or 1 both mean one call per record, and only values above 1 turn on batching.
     */
    private int batch_size;

    /**
     * Creates this resource from stored definitions: parse passes its arguments to the private
     * constructor.
     */
    public static class EntriesReaderParser extends ResourceType {

        public EntriesReaderParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new EntriesReader(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

    private DataComb dataComb;

    private String entry_alias;
    private String master_pk_field;
    private String entry_fk_field;
    private String entry_sort_field;
    private AbstractDataModel entryModel;

    @SuppressWarnings("unchecked")
    private EntriesReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);

        entry_alias = D.s(details.get("entry_alias"));
        // The combination id is read from the nested "data_model" map. A resource of another kind
        // fails here with ClassCastException.
        dataComb = (DataComb) ResourceUtil.getResource(D.l(ResourceUtil.getValue(details, "data_model", "id")));

        // Entry models are checked first; reference models are consulted only to choose which
        // error message to raise.
        entryModel = dataComb.getEntryModels().get(entry_alias);
        if (entryModel == null) {
            if (dataComb.getRefModels().get(entry_alias) == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("分录数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型未定义。", "EntriesReader_0", "isc-iscx-platform-core"),
                        number, dataComb.getNumber(), entry_alias));
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("分录数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型必须是多行。", "EntriesReader_1", "isc-iscx-platform-core"),
                        number, dataComb.getNumber(), entry_alias));
            }
        }
        master_pk_field = D.s(details.get("master_pk_field"));
        entry_fk_field = D.s(details.get("entry_fk_field"));
        entry_sort_field = D.s(details.get("entry_sort_field"));

        // The foreign key field is added after result_fields, so it is read even when it is not
        // listed there.
        requires = QueryUtil.createRequiredFieldsMap(entryModel, (List<String>) details.get("result_fields"));
        requires.put(entry_fk_field, 1);
        batch_size = D.i(details.get("batch_size"));
    }

    Map<String, Object> getRequired() {
        return requires;
    }

    public int getBatchSize() {
        return batch_size;
    }

    @Override
    public boolean isBatchMode() {
        return batch_size > 1;
    }

    public String getMasterPrimaryKeyField() {
        return master_pk_field;
    }

    public String getEntryForeignKeyField() {
        return entry_fk_field;
    }

    public String getEntrySortField() {
        return entry_sort_field;
    }

    public String getEntryAlias() {
        return entry_alias;
    }

    public DataType getEntryForeignKeyType() {
        // The type comes from the entry model's own schema, not from the combination.
        return entryModel.getDataType().getField(entry_fk_field).getType();
    }

    public AbstractDataModel getEntryModel() {
        return entryModel;
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        // The connector is chosen by the number of the main model's system.
        Connector connector = connectors.get(dataComb.getMainModel().getSystemInfo().getNumber());

        if (batchMode) {
            // The mode comes from the caller's batchMode flag, not from isBatchMode(), and the
            // batch node waits for its batch task.
            node.biz(
                    new EntriesReaderXApplication(this, connector, batch_size),
                    WAIT_FOR_BATCH_TASK);
        } else {
            node.biz(new EntriesReaderApplication(this, connector));
        }
    }

    @Override
    public boolean isFiberTerminal() {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SystemInfo> requiredConnectors() {
        // Reports the entry model's system as the connector this resource needs.
        return D.asList(dataComb.getEntryModels().get(entry_alias).getSystemInfo());
    }

    @Override
    public AbstractDataModel getInput() {
        return dataComb;
    }

    @Override
    public AbstractDataModel getOutput() {
        return dataComb;
    }

    /**
     * Returns Object, so callers such as test tell the two kinds apart with instanceof.
     */
    public Object getEntriesReaderApplication(Connector src) {
        if (batch_size > 1) {
            return new EntriesReaderXApplication(this, src, batch_size);
        } else {
            return new EntriesReaderApplication(this, src);
        }
    }

    @Override
    public boolean supportsTest() {
        return true;
    }

    /**
     * 测试运行
     */
    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        Connector connector = connectors.get(dataComb.getMainModel().getSystemInfo().getNumber());
        Object application = getEntriesReaderApplication(connector);
        if (application instanceof EntriesReaderApplication) {
            return testInvoke(input, (EntriesReaderApplication) application);
        } else {
            return testInvokeX(input, (EntriesReaderXApplication) application);
        }
    }

    // 测试运行->单个运行
    @SuppressWarnings("unchecked")
    private Map<String, Object> testInvoke(Object inputJson, EntriesReaderApplication entriesReaderApplication) {
        Map<String, Object> params = new HashMap<>();
        // The input JSON is mapped onto the main model's fields and stored under the input
        // variable name in a mock execution. The result is then read back from that execution.
        Map<String, Object> inputs = MockTestUtil.getInputsForMap(((DataComb) getInput()).getMainModel(), (Map<String, Object>) inputJson);
        params.put(getInput().getVariableName(), inputs);
        Execution mockExecution = MockExecutionUtil.createMockExecution(params);
        entriesReaderApplication.invoke(mockExecution);

        return Util.getInputData(mockExecution, this);
    }

    // 测试运行->批量执行
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> testInvokeX(Object inputJson, EntriesReaderXApplication entriesReaderXApplication) {
        // In batch test mode the input must be a list, and each row becomes one Data entry paired
        // with an empty StructValue of the output type.
        List<Map<String, Object>> params = MockTestUtil.getInputsForList(((DataComb) getInput()).getMainModel(), (List<Map<String, Object>>) inputJson);

        List<AbstractBatchApplication.Data> memBatch = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            memBatch.add(new AbstractBatchApplication.Data(null, null, param, new StructValue(getOutput().getDataType())));
        }
        // doBatch is given a null first argument and works only on the in-memory list.
        entriesReaderXApplication.doBatch(null, memBatch);

        List<Map<String, Object>> output = new ArrayList<>(memBatch.size());
        // The result is each entry's input map as it stands after doBatch.
        for (AbstractBatchApplication.Data batch : memBatch) {
            output.add(batch.getInput());
        }

        return output;
    }

}
