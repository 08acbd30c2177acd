// Stand-in for the platform: an open link to one external system (its link record and the operations on it), closed by the caller.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectionWrapper implements AutoCloseable {

	private static final ConnectionFactory FACTORY = new ConnectionFactory();

	private static final String ENTITY = "entity:";

	private final DynamicObject config;

	private JdbcConnectionWrapper entityData;

	public ConnectionWrapper(DynamicObject config) {
		this.config = config;
	}

	public DynamicObject getConfig() {
		return config;
	}

	public ConnectionFactory getFactory() {
		return FACTORY;
	}

	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types) {
		throw notDatabase();
	}

	public int[] executeBatch(String sql, List<List<Object>> rows, List<Integer> types) {
		throw notDatabase();
	}

	public void classify(Table table, List<Map<String, Object>> rows, List<Column> keyColumns, List<Map<String, Object>> forInsert,
			List<Map<String, Object>> forUpdate) {
		throw notDatabase();
	}

	/** The JDBC connection of this link; that of an entity system's link (url "entity:" before a JDBC URL) reaches the database that keeps its data. */
	public Connection getConnection() {
		return entityData().getConnection();
	}

	JdbcConnectionWrapper entityData() {
		String url = config.getString("url");
		if (url == null || !url.startsWith(ENTITY)) {
			throw notDatabase();
		}
		if (entityData == null) {
			entityData = ConnectionManager.open(config, url.substring(ENTITY.length()));
		}
		return entityData;
	}

	@Override
	public void close() {
		if (entityData != null) {
			entityData.close();
		}
	}

	IscBizException notDatabase() {
		return new IscBizException("Link " + config.getString("number") + " (" + config.getString("url") + ") is not a database link.");
	}

	@Override
	public String toString() {
		return config.getString("number");
	}
}
