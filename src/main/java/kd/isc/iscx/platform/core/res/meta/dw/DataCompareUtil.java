/*
 * Fetches target records for input rows and compares them field by field. queryBatch gathers the
 * judge key values of a batch and runs one in query when there is a single key, or one equality
 * query per distinct key otherwise. It indexes the rows it finds by normalized key. doCompare then
 * walks the compared fields map through compareMap and compareRows and collects every path that
 * differs. Keys and values pass through normalize, so 1 and 1.00 count as equal.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.meta.dp.DataQuery;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;

/**
 * Reads the target record of an input row by the judge fields (head judge fields, or the primary key of
 * the input model) and compares the compared fields. The result row is the input row plus
 * compare_state (new / same / diff), diff_fields (comma-joined paths such as "amount" or "entry[1].qty")
 * and target_data; a state listed in abort_fiber_when marks the row ignored. Entry rows are matched by
 * the entry's judge fields, else by its primary key, else by position. A diff limit is a numeric
 * tolerance or a predicate over $src (input value) and $tar (target value) that tells the values agree.
 */
public final class DataCompareUtil {

	/**
	 * doCompare writes one of these values to compare_state.
	 */
	public static final String STATE_NEW = "new";
	public static final String STATE_SAME = "same";
	public static final String STATE_DIFF = "diff";

	private DataCompareUtil() {
	}

	/**
	 * One step of the path from the head record down to a nested field; DataCompare uses the path
	 * to look up diff limits and entry schemas.
	 */
	public static class Item {
		private final String field;

		Item(String field) {
			this.field = field;
		}

		public String getField() {
			return field;
		}
	}

	/**
	 * Single-row form of queryBatch, so a single row reads the target the same way a batch does.
	 */
	public static Map<String, Object> queryOne(DataCompare comp, Connector tar, Map<String, Object> memData) {
		return queryBatch(comp, tar, Collections.singletonList(memData)).get(0);
	}

	/** The target row of each input row (null when there is none), in input order, over one connection. */
	static List<Map<String, Object>> queryBatch(DataCompare comp, Connector tar, List<Map<String, Object>> inputs) {
		List<String> keys = getJudgeKeys(comp);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(inputs.size());
		try (ConnectionWrapper cn = tar.getConnection()) {
			// Target rows keyed by the normalized key list, so a key that comes back in another
			// numeric type or scale still matches the input.
			Map<List<Object>, Map<String, Object>> found = new HashMap<List<Object>, Map<String, Object>>();
			if (keys.size() == 1) {
				// one "in" query for every non-null key value of the batch
				List<Object> values = new ArrayList<Object>();
				for (Map<String, Object> in : inputs) {
					Object v = in.get(keys.get(0));
					// contains keeps repeated values out of the in list; e.g. ids 5, 5, 7 query
					// [5, 7].
					if (v != null && !values.contains(v)) {
						values.add(v);
					}
				}
				if (!values.isEmpty()) {
					// A max of 0 reads every row the in query matches.
					List<Map<String, Object>> filters = Collections.singletonList(filter(keys.get(0), "in", values));
					index(comp, keys, query(comp, cn, filters, 0), found);
				}
			}
			Set<List<Object>> queried = new HashSet<List<Object>>();
			for (Map<String, Object> in : inputs) {
				List<Object> key = keyOf(keys, in);
				// one query per distinct key: inputs with equal keys share the target row
				if ((keys.size() != 1 || key.get(0) == null) && queried.add(key)) {
					List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(keys.size());
					for (String k : keys) {
						filters.add(filter(k, "=", in.get(k)));
					}
					// Reads at most two rows, which is enough for index to detect a duplicate
					// target record.
					index(comp, keys, query(comp, cn, filters, 2), found);
				}
				// An input without a target record adds null, which doCompare reports as new.
				result.add(found.get(key));
			}
		}
		return result;
	}

	private static List<String> getJudgeKeys(DataCompare comp) {
		// Head judge fields are stored under the key "$"; without them the input model's primary
		// key fields are used.
		List<String> keys = comp.getJudgeFields().get("$");
		if (keys == null || keys.isEmpty()) {
			keys = new ArrayList<String>();
			for (Field f : comp.getInput().getDataType().getPrimaryKeyFields()) {
				keys.add(f.getName());
			}
		}
		if (keys.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据比对“%s”没有设置判断字段，输入模型也没有主键。",
					"DataCompareUtil_0", "isc-iscx-platform-core"), comp));
		}
		return keys;
	}

	private static Map<String, Object> filter(String column, String compare, Object value) {
		Map<String, Object> item = new HashMap<String, Object>(4);
		item.put("filter_column", column);
		item.put("filter_compare", compare);
		item.put("filter_value_fixed", value);
		return item;
	}

	private static List<Map<String, Object>> query(DataCompare comp, ConnectionWrapper cn, List<Map<String, Object>> filters, int max) {
		DataQuery query = new DataQuery(comp.getId(), comp.getNumber(), comp.getName(), comp.getInput(), comp.getInput(),
				comp.getQueryFieldsMap(), filters);
		return queryList(cn, query, max, null);
	}

	private static void index(DataCompare comp, List<String> keys, List<Map<String, Object>> rows,
			Map<List<Object>, Map<String, Object>> found) {
		for (Map<String, Object> row : rows) {
			// A second row with the same key fails the whole batch rather than one of the two rows
			// being picked.
			if (found.put(keyOf(keys, row), row) != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据比对“%1$s”在目标系统中找到多条判断字段%2$s的值相同的记录。",
						"DataCompareUtil_1", "isc-iscx-platform-core"), comp, keyOf(keys, row)));
			}
		}
	}

	/**
	 * Normalized so that, e.g., an Integer key 10 finds a target row whose key came back as 10.00.
	 */
	private static List<Object> keyOf(List<String> keys, Map<String, Object> row) {
		List<Object> key = new ArrayList<Object>(keys.size());
		for (String k : keys) {
			key.add(normalize(row.get(k)));
		}
		return key;
	}

	/** Reads at most max rows of the query (all of them when max is 0). */
	public static List<Map<String, Object>> queryList(ConnectionWrapper cn, DataQuery query, int max, Map<String, Object> params) {
		ObjectReader<? extends Map<String, Object>> reader = query.invoke(null, cn, params, max);
		try {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
				// A max of 0 or less never stops the loop, so every row is read.
				if (max > 0 && rows.size() >= max) {
					break;
				}
			}
			return rows;
		} finally {
			// Closed in finally, so the reader is released even when reading fails.
			reader.close();
		}
	}

	public static Map<String, Object> doCompare(DataCompare comp, Map<String, Object> memData, Map<String, Object> dbData) {
		String state = STATE_NEW;
		List<String> diffs = new ArrayList<String>();
		// With no target record the state stays new and no fields are compared; otherwise the
		// state is same only when no path differed.
		if (dbData != null) {
			compareMap(comp, new ArrayList<Item>(), "", comp.getComparedFieldsMap(), memData, dbData, diffs);
			state = diffs.isEmpty() ? STATE_SAME : STATE_DIFF;
		}
		// A copy of the input row, so the input's own fields pass through next to the compare
		// fields; diff_fields is null rather than empty when nothing differs.
		Map<String, Object> out = new LinkedHashMap<String, Object>(memData);
		out.put("compare_state", state);
		out.put("diff_fields", diffs.isEmpty() ? null : String.join(",", diffs));
		out.put("target_data", dbData);
		if (comp.shouldStopFiber(state)) {
			out.put(StopOnIgnored.IGNORED, Boolean.TRUE);
		}
		return comp.getOutput().getDataType().narrow(out);
	}

	@SuppressWarnings("unchecked")
	private static void compareMap(DataCompare comp, List<Item> parents, String prefix, Map<String, Object> fields,
			Map<String, Object> mem, Map<String, Object> db, List<String> diffs) {
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			String f = e.getKey();
			String path = prefix + f;
			Object mv = mem == null ? null : mem.get(f);
			Object dv = db == null ? null : db.get(f);
			// A field whose setting is a map is nested: a collection on either side is compared as
			// entry rows, a map on either side as a sub record, and anything else as a plain
			// value.
			if (e.getValue() instanceof Map && (mv instanceof Collection || dv instanceof Collection)) {
				compareRows(comp, parents, f, path, (Map<String, Object>) e.getValue(), toRows(mv), toRows(dv), diffs);
			} else if (e.getValue() instanceof Map && (mv instanceof Map || dv instanceof Map)) {
				// The parent path grows by this field and paths gain a dot, e.g. address.city.
				compareMap(comp, append(parents, f), path + ".", (Map<String, Object>) e.getValue(), (Map<String, Object>) mv,
						(Map<String, Object>) dv, diffs);
			} else if (!isSame(comp, parents, f, mv, dv)) {
				diffs.add(path);
			}
		}
	}

	private static void compareRows(DataCompare comp, List<Item> parents, String field, String path, Map<String, Object> fields,
			List<Map<String, Object>> memRows, List<Map<String, Object>> dbRows, List<String> diffs) {
		List<Item> entryPath = append(parents, field);
		List<String> keys = getEntryKeys(comp, parents, field);
		// Without entry keys, rows are paired by index, and a row present on one side only is
		// reported as path[i]; e.g. 3 input rows against 2 target rows add entry[2].
		if (keys.isEmpty()) {
			int n = Math.max(memRows.size(), dbRows.size());
			for (int i = 0; i < n; i++) {
				if (i >= memRows.size() || i >= dbRows.size()) {
					diffs.add(path + "[" + i + "]");
				} else {
					compareMap(comp, entryPath, path + "[" + i + "].", fields, memRows.get(i), dbRows.get(i), diffs);
				}
			}
			return;
		}
		// When two target rows share a key, the later one replaces the earlier one in this index.
		Map<List<Object>, Map<String, Object>> dbIndex = new LinkedHashMap<List<Object>, Map<String, Object>>();
		for (Map<String, Object> row : dbRows) {
			dbIndex.put(keyOf(keys, row), row);
		}
		for (int i = 0; i < memRows.size(); i++) {
			// Removing the row lets each target row match at most one input row, so a second input
			// row with the same key is reported as missing.
			Map<String, Object> dbRow = dbIndex.remove(keyOf(keys, memRows.get(i)));
			if (dbRow == null) {
				diffs.add(path + "[" + i + "]");
			} else {
				compareMap(comp, entryPath, path + "[" + i + "].", fields, memRows.get(i), dbRow, diffs);
			}
		}
		// Target rows that no input row claimed make the whole entry differ, reported by its path
		// without an index.
		if (!dbIndex.isEmpty()) {
			diffs.add(path);
		}
	}

	private static List<String> getEntryKeys(DataCompare comp, List<Item> parents, String field) {
		// Entry judge fields are looked up under the dotted entry path, e.g. "entry.subentry";
		// otherwise the entry schema's primary key is used, and an empty result means matching by
		// position.
		StringBuilder entryKey = new StringBuilder();
		for (Item p : parents) {
			entryKey.append(p.getField()).append('.');
		}
		List<String> keys = comp.getJudgeFields().get(entryKey.append(field).toString());
		if (keys != null && !keys.isEmpty()) {
			return keys;
		}
		keys = new ArrayList<String>();
		StructSchema schema = comp.getStructSchema(parents, field);
		if (schema != null) {
			for (Field f : schema.getPrimaryKeyFields()) {
				keys.add(f.getName());
			}
		}
		return keys;
	}

	private static List<Item> append(List<Item> parents, String field) {
		List<Item> list = new ArrayList<Item>(parents);
		list.add(new Item(field));
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> toRows(Object value) {
		// Anything that is not a collection, null included, becomes an empty list, so when one
		// side is missing every row of the other side differs.
		return value instanceof Collection ? new ArrayList<Map<String, Object>>((Collection<Map<String, Object>>) value)
				: Collections.<Map<String, Object>>emptyList();
	}

	private static boolean isSame(DataCompare comp, List<Item> parents, String field, Object mv, Object dv) {
		// When this is set, an empty string or empty collection is treated as null, so "" against
		// null counts as same.
		if (comp.emptyIsSameAsNull()) {
			mv = isEmpty(mv) ? null : mv;
			dv = isEmpty(dv) ? null : dv;
		}
		Object limit = comp.getDiffLimit(parents, field);
		// A limit applies only when both values are present; a null on either side falls through
		// to plain equality.
		if (limit != null && mv != null && dv != null) {
			if (limit instanceof Script) {
				Map<String, Object> ctx = new HashMap<String, Object>(4);
				ctx.put("$src", mv);
				ctx.put("$tar", dv);
				// Only a result of Boolean.TRUE counts as agreement; any other result counts as a
				// difference.
				return Boolean.TRUE.equals(((Script) limit).eval(ctx));
			}
			// E.g. 10.02 against 10.00 with a limit of 0.05 gives a difference of 0.02, which is
			// within the limit, so the values are the same.
			BigDecimal diff = D.n(mv).subtract(D.n(dv)).abs();
			return diff.compareTo(D.n(limit)) <= 0;
		}
		return Objects.equals(normalize(mv), normalize(dv));
	}

	private static boolean isEmpty(Object v) {
		return v instanceof CharSequence && ((CharSequence) v).length() == 0
				|| v instanceof Collection && ((Collection<?>) v).isEmpty();
	}

	/** A comparable form: numbers by value, dates by time, texts as String, maps and lists element-wise. */
	private static Object normalize(Object v) {
		// NaN and infinite doubles are returned unchanged, since BigDecimal cannot represent them.
		if (v instanceof Number && !(v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()))) {
			BigDecimal n = D.n(v);
			// Every zero, whatever its scale, maps to BigDecimal.ZERO; other numbers lose their
			// trailing zeros, so 1.50 and 1.5 both become 1.5.
			return n.signum() == 0 ? BigDecimal.ZERO : n.stripTrailingZeros();
		}
		if (v instanceof Date) {
			// Dates compare by epoch milliseconds, whatever Date subclass holds them.
			return ((Date) v).getTime();
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		if (v instanceof Map) {
			// Maps become HashMaps, so key order no longer affects equality, while collections
			// keep their element order.
			Map<Object, Object> m = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				m.put(e.getKey(), normalize(e.getValue()));
			}
			return m;
		}
		if (v instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Collection<?>) v) {
				list.add(normalize(o));
			}
			return list;
		}
		return v;
	}
}
