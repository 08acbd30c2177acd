/*
 * Holds the selected fields, filters and sort order of a query and runs the query over a
 * connection. Stored resources get these from their details through the private constructor. Other
 * readers build queries at run time with explicit models, fields and filters through the public or
 * package constructors. invoke checks that the output model is a DataTable and then dispatches on
 * the kind of connection, passing this object and the params along.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Query over the table of its output model: filters, order and result fields. A JDBC connection
 * runs it as SQL, any other connection as an entity query of that name.
 */
public class DataQuery extends AbstractDataQuery {

	public static class DataQueryParser extends ResourceType {
		public DataQueryParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataQuery(id, number, name, this, details);
		}
	}

	private final Map<String, Object> required;
	private final List<Map<String, Object>> filters;
	private final List<Pair<String, String>> orderBy;

	@SuppressWarnings("unchecked")
	private DataQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// Selected fields are checked against the output model, so an unknown result field fails
		// when the resource is parsed rather than when the query runs.
		this.required = QueryUtil.createRequiredFieldsMap(getOutput(), (List<String>) details.get("result_fields"));
		this.filters = QueryUtil.getFilters(details);
		this.orderBy = QueryUtil.getOrderBy(details);
	}

	/**
	 * Shorthand with no sort order; ReferReaderApplication uses it for its key lookups.
	 */
	public DataQuery(long id, String number, String name, AbstractDataModel input, AbstractDataModel output, Map<String, Object> required, List<Map<String, Object>> filters) {
		this(id, number, name, input, output, required, filters, Collections.emptyList());
	}

	DataQuery(long id, String number, String name, AbstractDataModel input, AbstractDataModel output, Map<String, Object> required, List<Map<String, Object>> filters, List<Pair<String, String>> orderBy) {
		// No ResourceType is passed: these queries are built at run time rather than parsed from a
		// stored row, so getResourceType returns null for them.
		super(id, number, name, null, input, output);
		this.required = required;
		this.filters = filters;
		this.orderBy = orderBy;
	}

	/**
	 * Returns the held list itself; when the details had no filters, it is an immutable empty
	 * list.
	 */
	public List<Map<String, Object>> getFilters() {
		return filters;
	}

	public List<Pair<String, String>> getOrderBy() {
		return orderBy;
	}

	public Map<String, Object> getRequired() {
		return required;
	}

	@Override
	public ObjectReader<? extends Map<String, Object>> invoke(DataStream stream, ConnectionWrapper cn, Map<String, Object> params, int maxCount) {
		AbstractDataModel model = getOutput();
		// Checked on every call rather than at parse time, so a misconfigured model only fails
		// once the query runs.
		if (!(model instanceof DataTable)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据查询（%1$s）的输出模型（%2$s）不是数据表。", "DataQuery_0", "isc-iscx-platform-core"), this, model));
		}
		String table = ((DataTable) model).getTableName();
		// JDBC connections resolve the table through ConnectionManager and receive maxCount. Every
		// other connection queries the table name as an entity.
		if (cn instanceof JdbcConnectionWrapper) {
			return DatabaseQuery.invoke(cn, this, ConnectionManager.getTable(cn, table), params, maxCount);
		}
		return EntityQuery.invoke(cn, this, table, params);
	}
}
