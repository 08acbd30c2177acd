// Stand-in for the platform: a ConnectionWrapper over a JDBC connection.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class JdbcConnectionWrapper extends ConnectionWrapper {

	private final Connection c;

	public JdbcConnectionWrapper(DynamicObject config, Connection c) {
		super(config);
		this.c = c;
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types) {
		return DbUtil.executeReader(c, sql, params, types, -1);
	}

	@Override
	public int[] executeBatch(String sql, List<List<Object>> rows, List<Integer> types) {
		if (rows.isEmpty()) {
			return new int[0];
		}
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (List<Object> row : rows) {
				DbUtil.bind(ps, row, types);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
		}
	}

	/** Splits rows into those whose key values already exist in the table and the new ones (same Map instances). */
	@Override
	public void classify(Table table, List<Map<String, Object>> rows, List<Column> keyColumns, List<Map<String, Object>> forInsert,
			List<Map<String, Object>> forUpdate) {
		if (rows.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < keyColumns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(keyColumns.get(i).getBinding());
		}
		sql.append(" FROM ").append(table.getQuotedName()).append(" WHERE ");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (int r = 0; r < rows.size(); r++) {
			sql.append(r == 0 ? "(" : " OR (");
			for (int i = 0; i < keyColumns.size(); i++) {
				Column k = keyColumns.get(i);
				sql.append(i == 0 ? "" : " AND ").append(k.getBinding()).append(" = ?");
				values.add(k.getDataType().forSave(k.narrow(rows.get(r).get(k.getName()))));
				types.add(k.getSqlType());
			}
			sql.append(')');
		}
		Set<List<Object>> existing = new HashSet<>();
		for (DataRow row : DbUtil.executeList(c, sql.toString(), values, types)) {
			List<Object> key = new ArrayList<>(keyColumns.size());
			for (int i = 0; i < keyColumns.size(); i++) {
				key.add(row.getValue(i));
			}
			existing.add(key);
		}
		for (Map<String, Object> row : rows) {
			List<Object> key = new ArrayList<>(keyColumns.size());
			for (Column k : keyColumns) {
				key.add(k.narrow(row.get(k.getName())));
			}
			(existing.contains(key) ? forUpdate : forInsert).add(row);
		}
	}

	public boolean supportsExecuteCount() {
		return true;
	}

	@Override
	public Connection getConnection() {
		return c;
	}

	public boolean getAutoCommit() {
		return run(() -> c.getAutoCommit());
	}

	public void setAutoCommit(boolean autoCommit) {
		run(() -> {
			c.setAutoCommit(autoCommit);
			return null;
		});
	}

	public void commit() {
		run(() -> {
			c.commit();
			return null;
		});
	}

	public void rollback() {
		run(() -> {
			c.rollback();
			return null;
		});
	}

	@Override
	public void close() {
		run(() -> {
			c.close();
			return null;
		});
	}

	private interface SqlCall<T> {
		T call() throws SQLException;
	}

	private static <T> T run(SqlCall<T> f) {
		try {
			return f.call();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
