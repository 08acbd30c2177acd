// Stand-in for the platform: JDBC connections to the platform store (the same database the ORM stand-in uses).
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.orm.EntityStore;

public class TX {

	/**
	 * Ignores route, which the platform uses to pick the database.
	 */
	public static Connection getConnection(String route, boolean readOnly) {
		return EntityStore.open();
	}

	/** A connection outside the current transaction (every connection here is auto-commit). */
	public static Connection __getAloneConnection(String route, boolean readOnly, String tableName) {
		return EntityStore.open();
	}
}
