// Stand-in for the platform: runs parameterised SQL over a JDBC connection and reads rows as DataRows.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {

	private DbUtil() {
	}

	public static int executeUpdate(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	public static Object executeScalar(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try (ObjectReader<DataRow> reader = executeReader(cn, sql, params, types, -1)) {
			DataRow row = reader.read();
			return row == null ? null : row.getValue(0);
		}
	}

	public static long executeCount(Connection cn, String sql, List<Object> params, List<Integer> types) {
		Object n = executeScalar(cn, "SELECT COUNT(*) FROM (" + sql + ") T_COUNT_", params, types);
		return n == null ? 0 : ((Number) n).longValue();
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<Object> params, List<Integer> types) {
		List<DataRow> list = new ArrayList<>();
		try (ObjectReader<DataRow> reader = executeReader(cn, sql, params, types, -1)) {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
		}
		return list;
	}

	public static int executeUpdate(ConnectionWrapper cn, String sql, List<Object> params, List<Integer> types) {
		return executeUpdate(cn.getConnection(), sql, params, types);
	}

	public static Object executeScalar(ConnectionWrapper cn, String sql, List<Object> params, List<Integer> types) {
		return executeScalar(cn.getConnection(), sql, params, types);
	}

	public static long executeCount(ConnectionWrapper cn, String sql, List<Object> params, List<Integer> types) {
		return executeCount(cn.getConnection(), sql, params, types);
	}

	public static List<DataRow> executeList(ConnectionWrapper cn, String sql, List<Object> params, List<Integer> types) {
		return executeList(cn.getConnection(), sql, params, types);
	}

	/** Streams the rows of a SELECT; the reader owns the statement and must be closed. */
	public static ObjectReader<DataRow> executeReader(Connection cn, String sql, List<Object> params, List<Integer> types, int total) {
		PreparedStatement ps = prepare(cn, sql, params, types);
		try {
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			boolean upper = cn.getMetaData().storesUpperCaseIdentifiers();
			int n = md.getColumnCount();
			String[] names = new String[n];
			Column.SqlDataType[] dts = new Column.SqlDataType[n];
			for (int i = 0; i < n; i++) {
				names[i] = fieldName(md.getColumnLabel(i + 1), upper);
				dts[i] = new Column.SqlDataType(md.getColumnType(i + 1), md.getScale(i + 1));
			}
			return new ObjectReader<DataRow>() {
				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						Object[] values = new Object[n];
						for (int i = 0; i < n; i++) {
							values[i] = dts[i].narrow(rs.getObject(i + 1));
						}
						return new DataRow(names, values);
					} catch (SQLException e) {
						throw error(sql, e);
					}
				}

				@Override
				public int getTotalCount() {
					return total;
				}

				@Override
				public void close() {
					closeQuietly(ps);
				}

				@Override
				public String toString() {
					return sql;
				}
			};
		} catch (SQLException e) {
			closeQuietly(ps);
			throw error(sql, e);
		}
	}

	/** The name a field goes by: a name the database folded to upper case reads in lower case. */
	public static String fieldName(String name, boolean upperCaseIdentifiers) {
		return upperCaseIdentifiers && name.equals(name.toUpperCase()) ? name.toLowerCase() : name;
	}

	public static PreparedStatement prepare(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try {
			PreparedStatement ps = cn.prepareStatement(sql);
			try {
				bind(ps, params, types);
			} catch (SQLException e) {
				closeQuietly(ps);
				throw e;
			}
			return ps;
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	public static void bind(PreparedStatement ps, List<Object> params, List<Integer> types) throws SQLException {
		for (int i = 0, n = params == null ? 0 : params.size(); i < n; i++) {
			Object v = params.get(i);
			if (v == null) {
				ps.setNull(i + 1, types == null ? java.sql.Types.NULL : types.get(i));
			} else {
				ps.setObject(i + 1, v instanceof Enum ? ((Enum<?>) v).name() : v);
			}
		}
	}

	public static void close(Connection cn) {
		close(cn, false);
	}

	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			if (commit && !cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			closeQuietly(cn);
		}
	}

	static IscBizException error(String sql, SQLException e) {
		return new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
	}

	private static void closeQuietly(AutoCloseable c) {
		try {
			c.close();
		} catch (Exception e) {
			// already closed or broken; nothing left to release
		}
	}
}
