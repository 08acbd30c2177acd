/*
 * Reads one row per call through an embedded DataQuery built from the same details, with this
 * reader's input and output models, result fields, filters and order. The input data doubles as
 * the query params, so filter references resolve against it. The batch_size setting decides what
 * isBatchMode reports. DataReaderXApplication still calls doRead once per item.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;

/**
 * Fills the output with the first row of the output model's table that matches the filters; filter
 * values may refer to input fields as "${field}". No matching row leaves the output unchanged.
 */
public class DataReader extends AbstractDataReader implements BatchSupportable {

	public static class DataReaderParser extends ResourceType {
		public DataReaderParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataReader(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	private final DataQuery query;
	private final int batchSize;

	@SuppressWarnings("unchecked")
	private DataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		Map<String, Object> required = QueryUtil.createRequiredFieldsMap(getOutput(), (List<String>) details.get("result_fields"));
		this.query = new DataQuery(id, number, name, getInput(), getOutput(), required, QueryUtil.getFilters(details), QueryUtil.getOrderBy(details));
		this.batchSize = D.i(details.get("batch_size"));
	}

	public int getBatchSize() {
		return batchSize;
	}

	@Override
	public boolean isBatchMode() {
		// Sizes 0 and 1 both mean single-row mode; a size such as 50 turns batch mode on.
		return batchSize > 1;
	}

	@Override
	public void doRead(Execution execution, ConnectionWrapper cn, Map<String, Object> input, Map<String, Object> output) {
		// The stream is null and maxCount is 1 because only the first row is wanted; the input map
		// is passed as the params.
		ObjectReader<? extends Map<String, Object>> reader = query.invoke(null, cn, input, 1);
		try {
			Map<String, Object> row = reader.read();
			if (row != null) {
				// Row values overwrite output keys of the same name; keys the row does not have
				// keep their earlier values.
				output.putAll(row);
			}
		} finally {
			// The reader is closed even when read throws.
			reader.close();
		}
	}
}
