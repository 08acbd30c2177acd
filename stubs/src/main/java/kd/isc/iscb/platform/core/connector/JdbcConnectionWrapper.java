// Stand-in for the platform: a ConnectionWrapper over a JDBC connection, usable itself as a java.sql.Connection.
package kd.isc.iscb.platform.core.connector;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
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

public class JdbcConnectionWrapper extends ConnectionWrapper implements Connection {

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
	public boolean getAutoCommit() {
		return run(() -> c.getAutoCommit());
	}

	@Override
	public void commit() {
		run(() -> {
			c.commit();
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

	@Override
	public <T> T unwrap(Class<T> iface) {
		return iface.isInstance(this) ? iface.cast(this) : run(() -> c.unwrap(iface));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this) || run(() -> c.isWrapperFor(iface));
	}

	@Override
	public Map<String, Class<?>> getTypeMap() {
		return run(() -> c.getTypeMap());
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) {
		run(() -> {
			c.setTypeMap(map);
			return null;
		});
	}

	@Override
	public Array createArrayOf(String a0, Object[] a1) { return run(() -> c.createArrayOf(a0, a1)); }

	@Override
	public Blob createBlob() { return run(() -> c.createBlob()); }

	@Override
	public CallableStatement prepareCall(String a0) { return run(() -> c.prepareCall(a0)); }

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2) { return run(() -> c.prepareCall(a0, a1, a2)); }

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) { return run(() -> c.prepareCall(a0, a1, a2, a3)); }

	@Override
	public Clob createClob() { return run(() -> c.createClob()); }

	@Override
	public DatabaseMetaData getMetaData() { return run(() -> c.getMetaData()); }

	@Override
	public NClob createNClob() { return run(() -> c.createNClob()); }

	@Override
	public PreparedStatement prepareStatement(String a0) { return run(() -> c.prepareStatement(a0)); }

	@Override
	public PreparedStatement prepareStatement(String a0, String[] a1) { return run(() -> c.prepareStatement(a0, a1)); }

	@Override
	public PreparedStatement prepareStatement(String a0, int a1) { return run(() -> c.prepareStatement(a0, a1)); }

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2) { return run(() -> c.prepareStatement(a0, a1, a2)); }

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) { return run(() -> c.prepareStatement(a0, a1, a2, a3)); }

	@Override
	public PreparedStatement prepareStatement(String a0, int[] a1) { return run(() -> c.prepareStatement(a0, a1)); }

	@Override
	public SQLWarning getWarnings() { return run(() -> c.getWarnings()); }

	@Override
	public SQLXML createSQLXML() { return run(() -> c.createSQLXML()); }

	@Override
	public Savepoint setSavepoint() { return run(() -> c.setSavepoint()); }

	@Override
	public Savepoint setSavepoint(String a0) { return run(() -> c.setSavepoint(a0)); }

	@Override
	public Statement createStatement() { return run(() -> c.createStatement()); }

	@Override
	public Statement createStatement(int a0, int a1) { return run(() -> c.createStatement(a0, a1)); }

	@Override
	public Statement createStatement(int a0, int a1, int a2) { return run(() -> c.createStatement(a0, a1, a2)); }

	@Override
	public String getCatalog() { return run(() -> c.getCatalog()); }

	@Override
	public String getClientInfo(String a0) { return run(() -> c.getClientInfo(a0)); }

	@Override
	public String getSchema() { return run(() -> c.getSchema()); }

	@Override
	public String nativeSQL(String a0) { return run(() -> c.nativeSQL(a0)); }

	@Override
	public Struct createStruct(String a0, Object[] a1) { return run(() -> c.createStruct(a0, a1)); }

	@Override
	public boolean isClosed() { return run(() -> c.isClosed()); }

	@Override
	public boolean isReadOnly() { return run(() -> c.isReadOnly()); }

	@Override
	public boolean isValid(int a0) { return run(() -> c.isValid(a0)); }

	@Override
	public int getHoldability() { return run(() -> c.getHoldability()); }

	@Override
	public int getNetworkTimeout() { return run(() -> c.getNetworkTimeout()); }

	@Override
	public int getTransactionIsolation() { return run(() -> c.getTransactionIsolation()); }

	@Override
	public java.util.Properties getClientInfo() { return run(() -> c.getClientInfo()); }

	@Override
	public void abort(java.util.concurrent.Executor a0) { run(() -> { c.abort(a0); return null; }); }

	@Override
	public void clearWarnings() { run(() -> { c.clearWarnings(); return null; }); }

	@Override
	public void releaseSavepoint(Savepoint a0) { run(() -> { c.releaseSavepoint(a0); return null; }); }

	@Override
	public void rollback() { run(() -> { c.rollback(); return null; }); }

	@Override
	public void rollback(Savepoint a0) { run(() -> { c.rollback(a0); return null; }); }

	@Override
	public void setAutoCommit(boolean a0) { run(() -> { c.setAutoCommit(a0); return null; }); }

	@Override
	public void setCatalog(String a0) { run(() -> { c.setCatalog(a0); return null; }); }

	@Override
	public void setClientInfo(String a0, String a1) { run(() -> { c.setClientInfo(a0, a1); return null; }); }

	@Override
	public void setClientInfo(java.util.Properties a0) { run(() -> { c.setClientInfo(a0); return null; }); }

	@Override
	public void setHoldability(int a0) { run(() -> { c.setHoldability(a0); return null; }); }

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) { run(() -> { c.setNetworkTimeout(a0, a1); return null; }); }

	@Override
	public void setReadOnly(boolean a0) { run(() -> { c.setReadOnly(a0); return null; }); }

	@Override
	public void setSchema(String a0) { run(() -> { c.setSchema(a0); return null; }); }

	@Override
	public void setTransactionIsolation(int a0) { run(() -> { c.setTransactionIsolation(a0); return null; }); }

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
