/*
 * Reads the detail rows that belong to one master record and attaches them to the flow's input
 * data. invoke first takes the input map through Util.getInputData and narrows the master key to
 * the entry foreign key type. It then queries the entry model over the connector with a single
 * equality filter on the foreign key. Only rows whose foreign key equals the master id are kept,
 * and that list is stored in the map under the entry alias.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

public class EntriesReaderApplication implements Application {
	private EntriesReader reader;
	private Connector connector;

	public EntriesReaderApplication(EntriesReader reader, Connector connector) {
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution exe) {
		Map<String, Object> data = Util.getInputData(exe, reader);
		Object masterId = getMasterId(reader, data);

		List<Map<String, Object>> list = queryEntries(masterId);
		// The query already filters on the foreign key, but each row is checked again with
		// Objects.equals, so a row whose key value is not equal in Java terms to the narrowed
		// master id is dropped.
		List<Map<String, Object>> entries = filterEntries(masterId, list);
		// Writes into the map returned by getInputData, replacing any value already stored under
		// the entry alias.
		data.put(reader.getEntryAlias(), entries);
	}

	private List<Map<String, Object>> filterEntries(Object masterId, List<Map<String, Object>> list) {
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>(list.size());
		String foreignKey = reader.getEntryForeignKeyField();
		for (Map<String, Object> item : list) {
			Object foreignId = item.get(foreignKey);
			if (Objects.equals(masterId, foreignId)) {
				entries.add(item);
			}
		}
		return entries;
	}

	private List<Map<String, Object>> queryEntries(Object masterId) {
		List<Map<String, Object>> filters = generateFilters(masterId);
		AbstractDataModel entryModel = reader.getEntryModel();
		// The try-with-resources block closes the connection whether queryList returns or throws.
		try (ConnectionWrapper con = connector.getConnection()) {
			DataQuery query = new DataQuery(reader.getId(), reader.getNumber(), reader.getName(), entryModel, entryModel, reader.getRequired(), filters);
			return DataCompareUtil.queryList(con, query, 0, null);
		}
	}

	static Object getMasterId(EntriesReader reader, Map<String, Object> data) {
		DataType foreignType = reader.getEntryForeignKeyType();
		String masterPK = reader.getMasterPrimaryKeyField();
		// The raw master key is narrowed to the foreign key type, so the filter value and the
		// later equality check compare like types; a missing key, or one that narrows to null,
		// fails with a message naming the field.
		Object masterId = foreignType.narrow(data.get(masterPK));
		if (masterId == null) {
			throw new NullPointerException(masterPK + " is null.");
		}
		return masterId;
	}

	private List<Map<String, Object>> generateFilters(Object masterId) {
		// One filter map asks for rows where the entry foreign key column equals masterId.
		Map<String, Object> item = new HashMap<String, Object>(4);
		item.put("filter_column", reader.getEntryForeignKeyField());
		item.put("filter_compare", "=");
		item.put("filter_value_fixed", masterId);
		return Collections.singletonList(item);
	}
}
