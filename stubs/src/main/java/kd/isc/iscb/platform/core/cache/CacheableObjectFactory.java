// Stand-in for the platform: builds a cached object of one class from a row of its entity.
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
	String entityType();

	T create(DynamicObject cfg);

	Class<T> target();
}
