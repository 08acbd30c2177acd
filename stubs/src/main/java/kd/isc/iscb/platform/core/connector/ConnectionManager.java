// Stand-in for the platform: opens the link to an external system from its isc_database_link record and reads table metadata over JDBC.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;

public final class ConnectionManager {

	private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);

	private ConnectionManager() {
	}

	/** Opens the link: a JdbcConnectionWrapper for a JDBC URL, a plain ConnectionWrapper for any other (entity system or web) link. */
	public static ConnectionWrapper getConnection(long dbLinkId) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dbLinkId, "isc_database_link");
		if (link == null) {
			throw new IscBizException("Database link " + dbLinkId + " not found.");
		}
		String url = link.getString("url");
		if (url == null || !url.startsWith("jdbc:")) {
			return new ConnectionWrapper(link);
		}
		return open(link, url);
	}

	static JdbcConnectionWrapper open(DynamicObject link, String url) {
		try {
			String user = link.getString("username");
			return new JdbcConnectionWrapper(link, user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, link.getString("password")));
		} catch (SQLException e) {
			throw new IscBizException("Cannot connect to " + link.getString("number") + ": " + e.getMessage(), e);
		}
	}

	public static Table getTable(ConnectionWrapper cn, String tableName) {
		Connection c = cn.getConnection();
		try {
			DatabaseMetaData md = c.getMetaData();
			int dot = tableName.lastIndexOf('.');
			String schema = dot < 0 ? null : tableName.substring(0, dot);
			String name = dot < 0 ? tableName : tableName.substring(dot + 1);
			String[] found = findTable(md, schema, name);
			if (found == null) {
				throw new IscBizException("Table " + tableName + " not found in " + cn + ".");
			}
			String q = md.getIdentifierQuoteString().trim();
			boolean upper = md.storesUpperCaseIdentifiers();
			Set<String> pks = new HashSet<>();
			try (ResultSet rs = md.getPrimaryKeys(found[0], found[1], found[2])) {
				while (rs.next()) {
					pks.add(rs.getString("COLUMN_NAME"));
				}
			}
			List<Column> columns = new ArrayList<>();
			try (ResultSet rs = md.getColumns(found[0], found[1], escape(md, found[2]), null)) {
				while (rs.next()) {
					if (!found[2].equals(rs.getString("TABLE_NAME"))) {
						continue;
					}
					String col = rs.getString("COLUMN_NAME");
					int scale = rs.getInt("DECIMAL_DIGITS");
					columns.add(new Column(DbUtil.fieldName(col, upper), q + col + q, rs.getInt("DATA_TYPE"), rs.wasNull() ? -1 : scale, pks.contains(col)));
				}
			}
			String quoted = (schema == null ? "" : q + found[1] + q + ".") + q + found[2] + q;
			return new Table(tableName, quoted, columns);
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** catalog, schema and name of the table whose name equals the given one, tried as given, in upper and in lower case. */
	private static String[] findTable(DatabaseMetaData md, String schema, String name) throws SQLException {
		String[] names = { name, name.toUpperCase(), name.toLowerCase() };
		String[] schemas = schema == null ? new String[3] : new String[] { schema, schema.toUpperCase(), schema.toLowerCase() };
		for (int i = 0; i < 3; i++) {
			String n = names[i], s = schemas[i];
			try (ResultSet rs = md.getTables(null, s == null ? null : escape(md, s), escape(md, n), null)) {
				while (rs.next()) {
					if (n.equals(rs.getString("TABLE_NAME")) && !"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
						return new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), n };
					}
				}
			}
		}
		return null;
	}

	private static String escape(DatabaseMetaData md, String pattern) throws SQLException {
		String esc = md.getSearchStringEscape();
		return esc == null ? pattern : pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}

	public static void pushResLicense(boolean licensed) {
		RES_LICENSE.get().push(licensed);
	}

	public static void popResLicense() {
		Deque<Boolean> stack = RES_LICENSE.get();
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}
}
