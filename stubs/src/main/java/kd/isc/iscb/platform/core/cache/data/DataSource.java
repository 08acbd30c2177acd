// Stand-in for the platform: a data-integration data source (its configuration row and the id of its database link).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSource {
	private final DynamicObject config;
	private final long dbLink;

	public DataSource(DynamicObject config, long dbLink) {
		this.config = config;
		this.dbLink = dbLink;
	}

	public DynamicObject getConfig() {
		return config;
	}

	public long getDbLink() {
		return dbLink;
	}
}
