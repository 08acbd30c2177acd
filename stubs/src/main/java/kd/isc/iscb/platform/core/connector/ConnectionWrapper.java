// Stand-in for the platform: an open link to one external system (its link record and the operations on it), closed by the caller.
package kd.isc.iscb.platform.core.connector;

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

	private final DynamicObject config;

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

	@Override
	public void close() {
	}

	IscBizException notDatabase() {
		return new IscBizException("Link " + config.getString("number") + " (" + config.getString("url") + ") is not a database link.");
	}

	@Override
	public String toString() {
		return config.getString("number");
	}
}
