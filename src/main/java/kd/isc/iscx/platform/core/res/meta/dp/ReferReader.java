/*
 * Resource built from a details map that describes a lookup of one single-row reference model
 * inside a data combination. The constructor resolves the DataComb and requires the alias to be
 * one of its reference models, rejecting an entry-model alias as multi-row and any other alias as
 * undefined. It then records the join fields, the fields to fetch and the batch size. build and
 * getReferReaderApplication both choose ReferReaderXApplication when the batch size is above one
 * and ReferReaderApplication otherwise. test uses the connector keyed by the main model's system
 * number and feeds mock input through a mock Execution or a list of batch Data items.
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

public class ReferReader extends Resource implements BatchSupportable {
	private DataComb dataComb;
	private String ref_alias;
	private String master_fk_field;
	private String ref_pk_field;
	private int batch_size;

	/**
	 * Map of the fields to fetch, built from result_fields in the constructor; the reference
	 * primary key is always added to it.
	 */
	private Map<String, Object> requires;
	private AbstractDataModel refModel;

	public static class ReferReaderParser extends ResourceType {
		public ReferReaderParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ReferReader(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	private ReferReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		ref_alias = D.s(details.get("ref_alias"));
		// The resource id is read from the nested data_model id, and the result is cast to
		// DataComb, so a resource of any other kind fails here with a ClassCastException.
		dataComb = (DataComb) ResourceUtil.getResource(D.l(ResourceUtil.getValue(details, "data_model", "id")));
		refModel = dataComb.getRefModels().get(ref_alias);
		if (refModel == null) {
			// an alias found among the entry models is a multi-row model, otherwise it is undefined
			if (dataComb.getEntryModels().get(ref_alias) == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("引用数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型未定义。", "ReferReader_0",
						"isc-iscx-platform-core", new Object[0]), number, dataComb.getNumber(), ref_alias));
			}
			throw new IscBizException(String.format(ResManager.loadKDString("引用数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型必须是单行。", "ReferReader_1",
					"isc-iscx-platform-core", new Object[0]), number, dataComb.getNumber(), ref_alias));
		}
		master_fk_field = D.s(details.get("master_fk_field"));
		ref_pk_field = D.s(details.get("ref_pk_field"));
		requires = QueryUtil.createRequiredFieldsMap(refModel, (List) details.get("result_fields"));
		// The reference primary key is requested even when result_fields leave it out.
		requires.put(ref_pk_field, 1);
		// batch_size is only compared against 1, so 0, 1 or a negative value all mean
		// single-record mode.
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
		// For example, a batch_size of 1 gives false and a batch_size of 50 gives true.
		return batch_size > 1;
	}

	public String getMasterForeignKeyField() {
		return master_fk_field;
	}

	public String getRefPrimaryKeyField() {
		return ref_pk_field;
	}

	public String getRefAlias() {
		return ref_alias;
	}

	public DataType getRefPrimaryKeyType() {
		// Resolves the declared type of the reference primary key field from the reference model's
		// data type.
		return refModel.getDataType().getField(ref_pk_field).getType();
	}

	public AbstractDataModel getRefModel() {
		return refModel;
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		// The connector is looked up by the system number of the combination's main model.
		Connector connector = connectors.get(dataComb.getMainModel().getSystemInfo().getNumber());
		if (batchMode) {
			// Batch mode hands batch_size to the batch application and registers the node with the
			// WAIT_FOR_BATCH_TASK flag.
			node.biz(new ReferReaderXApplication(this, connector, batch_size), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new ReferReaderApplication(this, connector));
		}
	}

	@Override
	public boolean isFiberTerminal() {
		return false;
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		// Looks the model up by alias again; the constructor has already checked that this lookup
		// is not null.
		return D.asList(new SystemInfo[]{dataComb.getRefModels().get(ref_alias).getSystemInfo()});
	}

	@Override
	public AbstractDataModel getInput() {
		return dataComb;
	}

	@Override
	public AbstractDataModel getOutput() {
		return dataComb;
	}

	public Object getReferReaderApplication(Connector src) {
		// Uses the same threshold as isBatchMode, and the return type is Object, so callers such
		// as test must check which application they got.
		if (batch_size > 1) {
			return new ReferReaderXApplication(this, src, batch_size);
		}
		return new ReferReaderApplication(this, src);
	}

	@Override
	public boolean supportsTest() {
		return true;
	}

	@Override
	public Object test(Object input, Map<String, Connector> connectors) {
		Connector connector = connectors.get(dataComb.getMainModel().getSystemInfo().getNumber());
		Object application = getReferReaderApplication(connector);
		if (application instanceof ReferReaderApplication) {
			return testInvoke(input, (ReferReaderApplication) application);
		}
		return testInvokeX(input, (ReferReaderXApplication) application);
	}

	private Map<String, Object> testInvoke(Object inputJson, ReferReaderApplication referReaderApplication) {
		Map<String, Object> params = new HashMap<>();
		// The input JSON is cast to a Map and converted against the main model; it is then stored
		// under the input's variable name so the mock execution exposes it where invoke reads it.
		Map<String, Object> inputs = MockTestUtil.getInputsForMap(((DataComb) getInput()).getMainModel(), (Map) inputJson);
		params.put(getInput().getVariableName(), inputs);
		Execution mockExecution = MockExecutionUtil.createMockExecution(params);
		referReaderApplication.invoke(mockExecution);
		// Reads the input data back from the mock execution once invoke has run on it.
		return Util.getInputData(mockExecution, this);
	}

	private List<Map<String, Object>> testInvokeX(Object inputJson, ReferReaderXApplication referReaderXApplication) {
		List<Map<String, Object>> params = MockTestUtil.getInputsForList(((DataComb) getInput()).getMainModel(), (List) inputJson);
		List<AbstractBatchApplication.Data> memBatch = new ArrayList<>(params.size());
		for (Map<String, Object> param : params) {
			// Each mock row becomes a Data item with null first two arguments, the row as its
			// input and an empty StructValue of the combination's type.
			memBatch.add(new AbstractBatchApplication.Data(null, null, param, new StructValue(getOutput().getDataType())));
		}
		// The whole list is processed in a single doBatch call, with null as the first argument.
		referReaderXApplication.doBatch(null, memBatch);
		List<Map<String, Object>> output = new ArrayList<>(memBatch.size());
		for (AbstractBatchApplication.Data batch : memBatch) {
			// Gathers each item's input map in its original order; the StructValue outputs are not
			// returned.
			output.add(batch.getInput());
		}
		return output;
	}
}
