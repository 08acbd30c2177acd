// Stand-in for the platform: the operations on a JDBC external system (entity queries, record saves, upserts) and the event bindings of a link kept in the store.
package kd.isc.iscb.platform.core.connector;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class ConnectionFactory {

	public static final String BINDING_ENTITY = "isc_event_binding";

	/** SELECT of the required fields of the table named by entity, with the filter items and order items; an entity system's link reads the database that keeps its data. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requiredFields, List<Map<String, Object>> filters,
			List<Map<String, String>> orderBy) {
		JdbcConnectionWrapper jdbc = jdbc(cn);
		Table t = ConnectionManager.getTable(cn, entity);
		StringBuilder sql = new StringBuilder("SELECT ");
		int n = 0;
		for (Map.Entry<String, Object> e : requiredFields.entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				sql.append(n++ == 0 ? "" : ", ").append(t.getField(e.getKey()).getBinding());
			}
		}
		if (n == 0) {
			sql.append('*');
		}
		sql.append(" FROM ").append(t.getQuotedName());
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		appendWhere(sql, filters, t::getField, values, types);
		if (orderBy != null && !orderBy.isEmpty()) {
			sql.append(" ORDER BY ");
			for (int i = 0; i < orderBy.size(); i++) {
				Map<String, String> o = orderBy.get(i);
				sql.append(i == 0 ? "" : ", ").append(t.getField(o.get("sort_field")).getBinding()).append("DESC".equalsIgnoreCase(o.get("sort_mode")) ? " DESC" : "");
			}
		}
		int total = (int) DbUtil.executeCount(jdbc, sql.toString(), values, types);
		return (ObjectReader) DbUtil.executeReader(jdbc.getConnection(), sql.toString(), values, types, total);
	}

	/** Whether a record satisfies the client filter items of an event binding: the link's database evaluates them as the WHERE of the query above, the record's values standing for the columns. */
	public boolean accepts(ConnectionWrapper cn, Map<String, Object> record, List<Map<String, Object>> filters) {
		StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		appendWhere(sql, filters, name -> {
			Object v = record.get(name);
			int type = v instanceof Number ? Types.DECIMAL : v instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
			values.add(v);
			types.add(type);
			return new Column(name, "?", type, -1, false);
		}, values, types);
		return ((Number) DbUtil.executeScalar(jdbc(cn), sql.toString(), values, types)).intValue() > 0;
	}

	private static void appendWhere(StringBuilder sql, List<Map<String, Object>> filters, Function<String, Column> columns, List<Object> values, List<Integer> types) {
		for (int i = 0; filters != null && i < filters.size(); i++) {
			Map<String, Object> f = filters.get(i);
			sql.append(i == 0 ? " WHERE " : "").append(brackets(f.get("filter_left_bracket")));
			appendCompare(sql, columns.apply(D.s(f.get("filter_column"))), D.s(f.get("filter_compare")), f.get("filter_value"), values, types);
			sql.append(brackets(f.get("filter_right_bracket")));
			if (i < filters.size() - 1) {
				sql.append("OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? " OR " : " AND ");
			}
		}
	}

	private static String brackets(Object b) {
		return b == null ? "" : b.toString().replaceAll("[^()]", "");
	}

	private static void appendCompare(StringBuilder sql, Column c, String op, Object value, List<Object> values, List<Integer> types) {
		sql.append(c.getBinding()).append(' ');
		String like = null;
		switch (op == null ? "=" : op) {
		case "IS_NULL":
			sql.append("IS NULL");
			return;
		case "IS_NOT_NULL":
			sql.append("IS NOT NULL");
			return;
		case "in":
		case "not in":
			Collection<?> list = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(String.valueOf(value).split(","));
			if (list.isEmpty()) {
				throw new IscBizException("Empty value list for " + c.getName() + ".");
			}
			sql.append(op).append(" (");
			int i = 0;
			for (Object v : list) {
				sql.append(i++ == 0 ? "?" : ", ?");
				values.add(c.getDataType().forSave(c.narrow(v instanceof String ? ((String) v).trim() : v)));
				types.add(c.getSqlType());
			}
			sql.append(')');
			return;
		case "STARTS_WITH":
		case "NOT_STARTS_WITH":
			like = value + "%";
			break;
		case "CONTAINS":
		case "NOT_CONTAINS":
			like = "%" + value + "%";
			break;
		case "ENDS_WITH":
		case "NOT_ENDS_WITH":
			like = "%" + value;
			break;
		case "=":
		case "<>":
		case "!=":
		case ">":
		case ">=":
		case "<":
		case "<=":
			if (value == null && (op.equals("=") || op.equals("<>") || op.equals("!="))) {
				sql.append(op.equals("=") ? "IS NULL" : "IS NOT NULL");
				return;
			}
			sql.append(op).append(" ?");
			values.add(c.getDataType().forSave(c.narrow(value)));
			types.add(c.getSqlType());
			return;
		default:
			throw new IscBizException("Unsupported compare " + op + " on " + c.getName() + ".");
		}
		sql.append(op.startsWith("NOT_") ? "NOT LIKE ?" : "LIKE ?");
		values.add(like);
		types.add(Types.VARCHAR);
	}

	/** Saves one master row and its entry rows; the row is found by the candidate keys under "$" (or the primary key). */
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables,
			Map<String, List<String>> judgeFields, List<String> actions) {
		JdbcConnectionWrapper jdbc = jdbc(cn);
		boolean own = jdbc.getAutoCommit();
		Object id = null;
		try {
			if (own) {
				jdbc.setAutoCommit(false);
			}
			SaveDataType type = null;
			for (String action : actions) {
				Pair<Object, SaveDataType> r = doAction(jdbc, data, mainTable, entryTables, judgeFields, action);
				id = r.getA();
				type = r.getB();
			}
			if (own) {
				jdbc.commit();
			}
			return new Response(id, type, null);
		} catch (RuntimeException e) {
			if (own) {
				jdbc.rollback();
			}
			return new Response(id, null, StringUtil.getCascadeMessage(e));
		} finally {
			if (own) {
				jdbc.setAutoCommit(true);
			}
		}
	}

	private Pair<Object, SaveDataType> doAction(JdbcConnectionWrapper jdbc, Map<String, Object> data, Table main, Map<String, Pair<Table, String>> entryTables,
			Map<String, List<String>> judgeFields, String action) {
		Column pk = main.getPrimaryKey();
		if (pk == null) {
			throw new IscBizException("Table " + main.getName() + " has no primary key.");
		}
		List<String> keys = judgeFields.get("$");
		if (keys == null || keys.isEmpty()) {
			keys = Arrays.asList(pk.getName());
		}
		Object id = findId(jdbc, main, keys, data);
		boolean exists = id != null;
		switch (action) {
		case "_SAVE":
			break;
		case "_INSERT":
			if (exists) {
				return new Pair<>(id, SaveDataType.NOP);
			}
			break;
		case "_UPDATE":
		case "_DELETE":
			if (!exists) {
				return new Pair<>(data.get(pk.getName()), SaveDataType.NOP);
			}
			break;
		default:
			throw new IscBizException(action + " not supported.");
		}
		if ("_DELETE".equals(action)) {
			for (Pair<Table, String> e : entryTables.values()) {
				Column fk = e.getA().getField(e.getB());
				DbUtil.executeUpdate(jdbc, TableUtil.prepareDeleteSQL(e.getA(), Arrays.asList(fk)), Arrays.asList(save(fk, id)), Arrays.asList(fk.getSqlType()));
			}
			DbUtil.executeUpdate(jdbc, TableUtil.prepareDeleteSQL(main, Arrays.asList(pk)), Arrays.asList(save(pk, id)), Arrays.asList(pk.getSqlType()));
			return new Pair<>(id, SaveDataType.DELETE);
		}
		if (!exists) {
			insert(jdbc, main, data, null, null);
			id = data.containsKey(pk.getName()) ? pk.narrow(data.get(pk.getName())) : findId(jdbc, main, keys, data);
		} else {
			update(jdbc, main, data, keys, id);
		}
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			if (data.get(e.getKey()) instanceof List) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> entries = (List<Map<String, Object>>) data.get(e.getKey());
				saveEntries(jdbc, e.getValue().getA(), e.getValue().getB(), id, entries, exists ? judgeFields.get(e.getKey()) : null);
			}
		}
		return new Pair<>(id, exists ? SaveDataType.UPDATE : SaveDataType.INSERT);
	}

	/** Updates entries matched by their candidate keys under this master, inserts the rest and deletes the stored ones not given. */
	private void saveEntries(JdbcConnectionWrapper jdbc, Table t, String fkName, Object id, List<Map<String, Object>> entries, List<String> keys) {
		Column fk = t.getField(fkName);
		Column pk = t.getPrimaryKey();
		Map<List<Object>, Object> stored = new HashMap<>();
		if (keys != null && !keys.isEmpty() && pk != null) {
			StringBuilder sql = new StringBuilder("SELECT ").append(pk.getBinding());
			for (String k : keys) {
				sql.append(", ").append(t.getField(k).getBinding());
			}
			sql.append(" FROM ").append(t.getQuotedName()).append(" WHERE ").append(fk.getBinding()).append(" = ?");
			for (DataRow row : DbUtil.executeList(jdbc, sql.toString(), Arrays.asList(save(fk, id)), Arrays.asList(fk.getSqlType()))) {
				List<Object> key = new ArrayList<>();
				for (int i = 0; i < keys.size(); i++) {
					key.add(row.getValue(i + 1));
				}
				stored.put(key, row.getValue(0));
			}
		} else {
			DbUtil.executeUpdate(jdbc, TableUtil.prepareDeleteSQL(t, Arrays.asList(fk)), Arrays.asList(save(fk, id)), Arrays.asList(fk.getSqlType()));
		}
		for (Map<String, Object> entry : entries) {
			Object entryId = null;
			if (!stored.isEmpty()) {
				List<Object> key = new ArrayList<>();
				for (String k : keys) {
					key.add(t.getField(k).narrow(entry.get(k)));
				}
				entryId = stored.remove(key);
			}
			if (entryId == null) {
				insert(jdbc, t, entry, fk, id);
			} else {
				List<String> fixed = new ArrayList<>(keys);
				fixed.add(fk.getName());
				update(jdbc, t, entry, fixed, entryId);
			}
		}
		for (Object entryId : stored.values()) {
			DbUtil.executeUpdate(jdbc, TableUtil.prepareDeleteSQL(t, Arrays.asList(pk)), Arrays.asList(save(pk, entryId)), Arrays.asList(pk.getSqlType()));
		}
	}

	private static void insert(JdbcConnectionWrapper jdbc, Table t, Map<String, Object> row, Column fk, Object fkValue) {
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Column c = t.findField(e.getKey());
			if (c != null && c != fk && !(e.getValue() instanceof List)) {
				names.add(c.getName());
				values.add(save(c, e.getValue()));
				types.add(c.getSqlType());
			}
		}
		if (fk != null) {
			names.add(fk.getName());
			values.add(save(fk, fkValue));
			types.add(fk.getSqlType());
		}
		DbUtil.executeUpdate(jdbc, TableUtil.prepareInsertSQL(t, names), values, types);
	}

	/** Sets every given column except the primary key and the fixed (key) fields on the row with this id. */
	private static void update(JdbcConnectionWrapper jdbc, Table t, Map<String, Object> row, List<String> fixed, Object id) {
		List<Column> set = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Column c = t.findField(e.getKey());
			if (c != null && !c.isPrimaryKey() && !containsIgnoreCase(fixed, c.getName()) && !(e.getValue() instanceof List)) {
				set.add(c);
				values.add(save(c, e.getValue()));
			}
		}
		if (set.isEmpty()) {
			return;
		}
		Column pk = t.getPrimaryKey();
		values.add(save(pk, id));
		List<Column> where = Arrays.asList(pk);
		DbUtil.executeUpdate(jdbc, TableUtil.prepareUpdateSQL(t, set, where), values, TableUtil.prepareParamTypes(set, where));
	}

	private static boolean containsIgnoreCase(List<String> list, String name) {
		for (String s : list) {
			if (s.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** The primary key of the row whose key fields equal those of data, or null; more than one match is an error. */
	private static Object findId(JdbcConnectionWrapper jdbc, Table t, List<String> keys, Map<String, Object> data) {
		StringBuilder sql = new StringBuilder("SELECT ").append(t.getPrimaryKey().getBinding()).append(" FROM ").append(t.getQuotedName());
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			Column c = t.getField(keys.get(i));
			Object v = data.get(keys.get(i));
			sql.append(i == 0 ? " WHERE " : " AND ").append(c.getBinding()).append(v == null ? " IS NULL" : " = ?");
			if (v != null) {
				values.add(save(c, v));
				types.add(c.getSqlType());
			}
		}
		List<DataRow> rows = DbUtil.executeList(jdbc, sql.toString(), values, types);
		if (rows.size() > 1) {
			throw new IscBizException("Candidate keys " + keys + " match " + rows.size() + " rows of " + t.getName() + ".");
		}
		return rows.isEmpty() ? null : rows.get(0).getValue(0);
	}

	private static Object save(Column c, Object value) {
		return c.getDataType().forSave(c.narrow(value));
	}

	/** Upserts each row by the judge fields (or the primary key): UPDATE, and INSERT when no row was there. */
	public void doBatchUpsert(ConnectionWrapper cn, Table table, List<Column> fields, List<String> judgeFields, List<Map<String, Object>> rows) {
		JdbcConnectionWrapper jdbc = jdbc(cn);
		List<Column> keys = new ArrayList<>();
		if (judgeFields != null) {
			for (String k : judgeFields) {
				keys.add(table.getField(k));
			}
		}
		if (keys.isEmpty()) {
			keys.addAll(table.getPrimaryKeys());
		}
		List<Column> set = new ArrayList<>(fields);
		set.removeAll(keys);
		List<String> names = new ArrayList<>();
		for (Column c : fields) {
			names.add(c.getName());
		}
		String insert = TableUtil.prepareInsertSQL(table, names);
		String update = set.isEmpty() ? null : TableUtil.prepareUpdateSQL(table, set, keys);
		List<Integer> insertTypes = TableUtil.prepareParamTypes(fields);
		List<Integer> updateTypes = TableUtil.prepareParamTypes(set, keys);
		for (Map<String, Object> row : rows) {
			int n;
			if (update != null) {
				n = DbUtil.executeUpdate(jdbc, update, values(row, set, keys), updateTypes);
			} else {
				List<Object> kv = values(row, keys);
				StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(table.getQuotedName());
				for (int i = 0; i < keys.size(); i++) {
					sql.append(i == 0 ? " WHERE " : " AND ").append(keys.get(i).getBinding()).append(" = ?");
				}
				n = ((Number) DbUtil.executeScalar(jdbc, sql.toString(), kv, TableUtil.prepareParamTypes(keys))).intValue();
			}
			if (n == 0) {
				DbUtil.executeUpdate(jdbc, insert, values(row, fields), insertTypes);
			}
		}
		if (!jdbc.getAutoCommit()) {
			jdbc.commit();
		}
	}

	@SafeVarargs
	private static List<Object> values(Map<String, Object> row, List<Column>... lists) {
		List<Object> values = new ArrayList<>();
		for (List<Column> list : lists) {
			for (Column c : list) {
				values.add(save(c, row.get(c.getName())));
			}
		}
		return values;
	}

	/** Records one binding row per event: hub, link, trigger type and id, entity, event and the requires (JSON). */
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entityNumber, String[] events,
			Map<String, Object> requires) {
		detachEvents(cn, iscHub, type, triggerId, entityNumber);
		List<DynamicObject> rows = new ArrayList<>();
		for (String event : events) {
			DynamicObject b = BusinessDataServiceHelper.newDynamicObject(BINDING_ENTITY);
			b.set("isc_hub", iscHub);
			b.set("database_link", cn.getConfig().getLong("id"));
			b.set("trigger_type", type.name());
			b.set("trigger_id", triggerId);
			b.set("entity", entityNumber);
			b.set("event", event.trim());
			b.set("requires", Json.toString(requires));
			rows.add(b);
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}

	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entityNumber) {
		EntityStore.delete(BINDING_ENTITY, new QFilter[] { new QFilter("isc_hub", "=", iscHub).and("trigger_type", "=", type.name())
				.and("trigger_id", "=", triggerId).and("entity", "=", entityNumber) });
	}

	static JdbcConnectionWrapper jdbc(ConnectionWrapper cn) {
		return cn instanceof JdbcConnectionWrapper ? (JdbcConnectionWrapper) cn : cn.entityData();
	}
}
