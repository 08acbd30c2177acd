// Stand-in for the platform: the platform store, a small ORM over one JDBC database (URL from -Discx.db.url, default in-memory H2).
package kd.bos.orm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
	public static final String URL_PROPERTY = "iscx.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1";
	public static final String SCHEMA = "platform-schema.sql";
	public static final String ENTITIES = "platform-entities.txt";

	private static final Set<String> opened = ConcurrentHashMap.newKeySet();
	private static volatile Map<String, DynamicObjectType> types;

	private EntityStore() {
	}

	/** A new connection to the store; the DDL is applied the first time a database is opened. */
	public static Connection open() {
		String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		try {
			Connection cn = DriverManager.getConnection(url);
			if (!opened.contains(url)) {
				synchronized (opened) {
					if (!opened.contains(url)) {
						applyDdl(cn);
						opened.add(url);
					}
				}
			}
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void applyDdl(Connection cn) throws SQLException {
		StringBuilder sql = new StringBuilder();
		for (String line : readResources(SCHEMA)) {
			String t = line.trim();
			if (t.startsWith("--")) {
				continue;
			}
			sql.append(line).append('\n');
			if (t.endsWith(";")) {
				try (Statement st = cn.createStatement()) {
					st.execute(sql.substring(0, sql.lastIndexOf(";")));
				}
				sql.setLength(0);
			}
		}
	}

	private static List<String> readResources(String name) {
		List<String> lines = new ArrayList<>();
		try {
			ClassLoader loader = EntityStore.class.getClassLoader();
			Enumeration<URL> urls = loader.getResources(name);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream();
						BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = r.readLine()) != null) {
						lines.add(line);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return lines;
	}

	private static Map<String, DynamicObjectType> types() {
		if (types == null) {
			synchronized (EntityStore.class) {
				if (types == null) {
					Map<String, DynamicObjectType> map = new HashMap<>();
					DynamicObjectType current = null;
					for (String line : readResources(ENTITIES)) {
						int hash = line.indexOf('#');
						String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
						if (w[0].isEmpty()) {
							continue;
						}
						if ("entity".equals(w[0]) && !Character.isWhitespace(line.charAt(0))) {
							current = new DynamicObjectType(w[1], w[2]);
							map.put(w[1], current);
						} else {
							current.addProperty(new DynamicProperty(w[0], w[1], w.length > 2 ? w[2] : null));
						}
					}
					types = map;
				}
			}
		}
		return types;
	}

	public static DynamicObjectType getType(String entity) {
		DynamicObjectType type = types().get(entity);
		if (type == null) {
			throw new IllegalArgumentException("Unknown entity: " + entity);
		}
		return type;
	}

	public static DynamicObject newObject(String entity) {
		return new DynamicObject(getType(entity));
	}

	public static DynamicObject loadById(String entity, Object id) {
		List<DynamicObject> list = query(entity, new QFilter[] { new QFilter("id", "=", DynamicObject.toLong(id)) }, null, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Rows of the entity matching all filters (null entries ignored), ordered by "field [asc|desc], ...", at most top rows when top > 0. */
	public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
		DynamicObjectType type = getType(entity);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getTable()).append(" WHERE 1=1");
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null) {
				sql.append(" AND (").append(f.toSql(type, params)).append(')');
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sql.append(" ORDER BY ");
			String sep = "";
			for (String item : orderBy.split(",")) {
				String[] w = item.trim().split("\\s+");
				sql.append(sep).append(column(type, w[0]));
				if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
					sql.append(" DESC");
				}
				sep = ",";
			}
		}
		if (top > 0) {
			sql.append(" LIMIT ?");
			params.add(top);
		}
		List<DynamicObject> result = new ArrayList<>();
		try (Connection cn = open(); PreparedStatement ps = prepare(cn, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				DynamicObject obj = new DynamicObject(type);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					DynamicProperty p = type.getPropertyByColumn(md.getColumnLabel(i));
					if (p != null) {
						obj.getValues().put(p.getName(), rs.getObject(i));
					}
				}
				result.add(obj);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + ": " + sql, e);
		}
		return result;
	}

	/** Inserts new rows and updates existing ones (by id); a row without id gets a new one. */
	public static void save(DynamicObject[] objects) {
		try (Connection cn = open()) {
			for (DynamicObject obj : objects) {
				DynamicObjectType type = obj.getDataEntityType();
				Map<String, Object> values = obj.getValues();
				long id = DynamicObject.toLong(values.get("id"));
				boolean exists = id != 0 && !query(type.getName(), new QFilter[] { new QFilter("id", "=", id) }, null, 1).isEmpty();
				if (id == 0) {
					id = IDService.get().genLongId();
					obj.set("id", id);
				}
				Timestamp now = new Timestamp(System.currentTimeMillis());
				for (String auto : exists ? Collections.singletonList("modifytime") : List.of("createtime", "modifytime")) {
					if (type.getProperty(auto) != null && values.get(auto) == null) {
						obj.set(auto, now);
					}
				}
				List<String> columns = new ArrayList<>();
				List<Object> params = new ArrayList<>();
				for (Map.Entry<String, Object> e : values.entrySet()) {
					DynamicProperty p = type.getProperty(e.getKey());
					if (p != null && p.getColumn() != null && !"id".equals(e.getKey())) {
						columns.add(p.getColumn());
						params.add(e.getValue());
					}
				}
				String idColumn = column(type, "id");
				String sql;
				if (exists) {
					sql = "UPDATE " + type.getTable() + " SET " + String.join("=?,", columns) + (columns.isEmpty() ? idColumn + "=" + idColumn : "=?")
							+ " WHERE " + idColumn + "=?";
				} else {
					columns.add(0, idColumn);
					sql = "INSERT INTO " + type.getTable() + " (" + String.join(",", columns) + ") VALUES ("
							+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
				}
				params.add(exists ? params.size() : 0, id);
				try (PreparedStatement ps = prepare(cn, sql, params)) {
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static int delete(String entity, QFilter[] filters) {
		DynamicObjectType type = getType(entity);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(type.getTable()).append(" WHERE 1=1");
		for (QFilter f : filters) {
			sql.append(" AND (").append(f.toSql(type, params)).append(')');
		}
		try (Connection cn = open(); PreparedStatement ps = prepare(cn, sql.toString(), params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, jdbcValue(params.get(i)));
		}
		return ps;
	}

	private static Object jdbcValue(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getLong("id");
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (v instanceof Map || v instanceof Collection) {
			return v.toString();
		}
		return v;
	}

	private static String column(DynamicObjectType type, String field) {
		DynamicProperty p = type.getProperty(field);
		if (p == null && field.endsWith("_id")) {
			p = type.getProperty(field.substring(0, field.length() - 3));
		}
		if (p == null || p.getColumn() == null) {
			throw new IllegalArgumentException("Unknown field " + field + " of entity " + type.getName());
		}
		return p.getColumn();
	}

	/** SQL condition for a (possibly dotted) property path; dotted paths follow references by sub-selects. */
	public static String condition(DynamicObjectType type, String path, String op, Object value, List<Object> params) {
		int dot = path.indexOf('.');
		if (dot > 0 && !"id".equals(path.substring(dot + 1))) {
			DynamicProperty p = type.getProperty(path.substring(0, dot));
			if (p == null || p.getRefEntity() == null) {
				throw new IllegalArgumentException("Not a reference: " + path + " of entity " + type.getName());
			}
			DynamicObjectType ref = getType(p.getRefEntity());
			return p.getColumn() + " IN (SELECT " + column(ref, "id") + " FROM " + ref.getTable() + " WHERE "
					+ condition(ref, path.substring(dot + 1), op, value, params) + ")";
		}
		String col = column(type, dot > 0 ? path.substring(0, dot) : path);
		String o = op.trim().toLowerCase();
		if ("in".equals(o) || "not in".equals(o)) {
			Collection<?> items = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? List.of((Object[]) value) : Collections.singletonList(value);
			if (items.isEmpty()) {
				return "in".equals(o) ? "1=0" : "1=1";
			}
			params.addAll(items);
			return col + ("in".equals(o) ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(items.size(), "?")) + ")";
		}
		if (value == null && ("=".equals(o) || "!=".equals(o) || "<>".equals(o))) {
			return col + ("=".equals(o) ? " IS NULL" : " IS NOT NULL");
		}
		if (!List.of("=", "!=", "<>", ">", ">=", "<", "<=", "like").contains(o)) {
			throw new IllegalArgumentException("Unsupported operator: " + op);
		}
		params.add(value);
		return col + " " + o + " ?";
	}
}
