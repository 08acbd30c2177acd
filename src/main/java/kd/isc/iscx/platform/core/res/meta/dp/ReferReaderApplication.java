/*
 * Flow node that resolves one reference per execution. It narrows the master's foreign key,
 * queries the referenced model by primary key, and puts the first matching row, or null, under the
 * reference alias in the input data. The static helpers are shared with ReferReaderXApplication,
 * so both paths narrow keys and build queries the same way.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * Loads the referenced row of one master row and stores it in the input data under the reference
 * alias; a master without a foreign key value gets null there.
 */
public class ReferReaderApplication implements Application {
	private final ReferReader reader;
	private final Connector connector;

	public ReferReaderApplication(ReferReader reader, Connector connector) {
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Map<String, Object> data = Util.getInputData(e, reader);
		Object key = getForeignKey(reader, data);
		Map<String, Object> ref = null;
		// No query runs for a null key; the alias is still written, so it always holds a value
		// after invoke.
		if (key != null) {
			List<Map<String, Object>> rows = query(reader, connector, "=", key);
			// If several rows share the key, only the first one returned is kept.
			ref = rows.isEmpty() ? null : rows.get(0);
		}
		data.put(reader.getRefAlias(), ref);
	}

	/**
	 * The master's foreign key narrowed to the referenced primary key type, so it equals the keys
	 * read back.
	 */
	static Object getForeignKey(ReferReader reader, Map<String, Object> data) {
		return reader.getRefPrimaryKeyType().narrow(data.get(reader.getMasterForeignKeyField()));
	}

	/**
	 * Builds a DataQuery with one filter on the primary key and the given operator, e.g. "=" with
	 * a single key or "in" with a list, using the reference model as both input and output. Each
	 * call opens and closes its own connection.
	 */
	static List<Map<String, Object>> query(ReferReader reader, Connector connector, String compare, Object value) {
		Map<String, Object> item = new HashMap<>(4);
		item.put("filter_column", reader.getRefPrimaryKeyField());
		item.put("filter_compare", compare);
		item.put("filter_value_fixed", value);
		AbstractDataModel refModel = reader.getRefModel();
		DataQuery query = new DataQuery(reader.getId(), reader.getNumber(), reader.getName(), refModel, refModel, reader.getRequired(), Collections.singletonList(item));
		try (ConnectionWrapper cn = connector.getConnection()) {
			return DataCompareUtil.queryList(cn, query, 0, null);
		}
	}
}
