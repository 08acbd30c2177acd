/*
 * Runtime form of an iscx_connector record. A static block registers a factory so
 * CacheableObjectManager can build and cache Connectors by id from their DynamicObject. Each
 * instance keeps its id, number, name and database link id, and opens connections through
 * ConnectionManager with that link.
 */
package kd.isc.iscx.platform.core.res.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * Runtime form of an iscx_connector record: a named system connection bound to a database link.
 */
public final class Connector implements ObjectSizeIgnored {

	static {
		// Calling Connector.get initializes the class first, so this registration always happens
		// before the first cache lookup.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<Connector>() {
			@Override
			public String entityType() {
				return "iscx_connector";
			}

			@Override
			public Connector create(DynamicObject cfg) {
				return new Connector(cfg);
			}

			@Override
			public Class<Connector> target() {
				return Connector.class;
			}
		});
	}

	private final long id;
	private final String number;
	private final String name;
	private final long dbLink;

	/**
	 * Private: instances come only from the registered factory, through Connector.get.
	 */
	private Connector(DynamicObject cfg) {
		this.id = cfg.getLong("id");
		this.number = cfg.getString("number");
		this.name = cfg.getString("name");
		// The record's "connection_id" is the link id that every connection opened by
		// getConnection uses.
		this.dbLink = cfg.getLong("connection_id");
	}

	public static Connector get(long id) {
		return CacheableObjectManager.get(Connector.class, id);
	}

	/**
	 * Opens a new connection to the linked system; the caller closes it.
	 */
	public ConnectionWrapper getConnection() {
		// Each call opens a separate connection, so callers such as the mapping applications close
		// theirs with try-with-resources.
		return ConnectionManager.getConnection(dbLink);
	}

	public long getId() {
		return id;
	}

	public long getDbLink() {
		return dbLink;
	}

	@Override
	public String toString() {
		return name + "(" + number + ")";
	}
}
