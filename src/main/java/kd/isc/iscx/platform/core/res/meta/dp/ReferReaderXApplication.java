/*
 * Gathers the narrowed foreign key of each batch item and looks up all distinct non-null keys with
 * one "in" query. Each item's reference is then written under the alias in its input. Positions in
 * keys line up with the batch, so each result goes back to the right item.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch form of ReferReaderApplication: one query for the distinct foreign keys of the batch.
 */
public class ReferReaderXApplication extends AbstractBatchApplication {
	private final ReferReader reader;
	private final Connector connector;

	public ReferReaderXApplication(ReferReader reader, Connector connector, int batchSize) {
		super(reader, batchSize);
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		List<Object> keys = new ArrayList<>(batch.size());
		Set<Object> distinct = new LinkedHashSet<>();
		for (Data data : batch) {
			Object key = ReferReaderApplication.getForeignKey(reader, data.getInput());
			keys.add(key);
			// Null keys keep their place in keys but are left out of the query.
			if (key != null) {
				distinct.add(key);
			}
		}

		Map<Object, Map<String, Object>> refs = new HashMap<>();
		// When every key is null, no query runs and every item gets null.
		if (!distinct.isEmpty()) {
			String pk = reader.getRefPrimaryKeyField();
			for (Map<String, Object> row : ReferReaderApplication.query(reader, connector, "in", new ArrayList<>(distinct))) {
				// The first row for each primary key wins; matching uses equals against the
				// narrowed key.
				refs.putIfAbsent(row.get(pk), row);
			}
		}

		// Example: keys 5, null, 5, 7 query [5, 7] once. Items 0 and 2 both get row 5 narrowed by
		// the model's type, while item 1 and any key with no row get null.
		for (int i = 0; i < batch.size(); i++) {
			// Each master gets its own copy, so fibers sharing a reference do not share one map.
			Map<String, Object> ref = keys.get(i) == null ? null : refs.get(keys.get(i));
			batch.get(i).getInput().put(reader.getRefAlias(), ref == null ? null : reader.getRefModel().getDataType().narrow(ref));
		}
	}
}
