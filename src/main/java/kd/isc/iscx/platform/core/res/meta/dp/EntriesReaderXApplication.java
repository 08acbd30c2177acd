/*
 * Collects the master id of each batch item and runs a single "in" query over the entry model for
 * all of them. The returned rows are then handed back to each item by their foreign key. Groups
 * keep the order in which master ids first appear, and each item's list goes into its input map,
 * not its output.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch form of EntriesReaderApplication: one query for the entries of every master in the batch,
 * sorted by the entry sort field, then each master gets its own rows under the entry alias.
 */
public class EntriesReaderXApplication extends AbstractBatchApplication {
	private final EntriesReader reader;
	private final Connector connector;

	public EntriesReaderXApplication(EntriesReader reader, Connector connector, int batchSize) {
		super(reader, batchSize);
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		List<Object> masterIds = new ArrayList<>(batch.size());
		Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (Data data : batch) {
			Object masterId = EntriesReaderApplication.getMasterId(reader, data.getInput());
			masterIds.add(masterId);
			// Duplicate master ids share one group. For ids 1, 2, 1 the query asks for [1, 2], and
			// items 0 and 2 both see the rows of master 1.
			groups.put(masterId, new ArrayList<>());
		}

		String foreignKey = reader.getEntryForeignKeyField();
		for (Map<String, Object> row : queryEntries(new ArrayList<>(groups.keySet()))) {
			// Matching uses equals between the row's foreign key value and the master id, so both
			// must come back as the same Java type; rows with no matching group are dropped.
			List<Map<String, Object>> entries = groups.get(row.get(foreignKey));
			if (entries != null) {
				entries.add(row);
			}
		}

		for (int i = 0; i < batch.size(); i++) {
			// Each item gets a fresh list, so items with the same master do not share one list
			// object; the row maps inside the lists are shared.
			batch.get(i).getInput().put(reader.getEntryAlias(), new ArrayList<>(groups.get(masterIds.get(i))));
		}
	}

	private List<Map<String, Object>> queryEntries(List<Object> masterIds) {
		Map<String, Object> item = new HashMap<>(4);
		item.put("filter_column", reader.getEntryForeignKeyField());
		item.put("filter_compare", "in");
		item.put("filter_value_fixed", masterIds);
		String sortField = reader.getEntrySortField();
		// Entries are sorted ascending by the sort field when one is set; otherwise no order is
		// requested.
		List<Pair<String, String>> orderBy = sortField == null ? Collections.<Pair<String, String>>emptyList()
				: Collections.singletonList(new Pair<String, String>(sortField, "ASC"));
		AbstractDataModel entryModel = reader.getEntryModel();
		// The entry model serves as both the input and the output model, with the reader's
		// selected fields. This query opens and closes its own connection.
		DataQuery query = new DataQuery(reader.getId(), reader.getNumber(), reader.getName(), entryModel, entryModel, reader.getRequired(), Collections.singletonList(item), orderBy);
		try (ConnectionWrapper cn = connector.getConnection()) {
			return DataCompareUtil.queryList(cn, query, 0, null);
		}
	}
}
