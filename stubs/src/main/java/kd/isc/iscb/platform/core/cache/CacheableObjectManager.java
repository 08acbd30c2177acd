// Stand-in for the platform: a per (class, id) object cache; a miss loads the row of the factory's entity and calls create.
package kd.isc.iscb.platform.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheableObjectManager {
	private static final Map<Class<?>, CacheableObjectFactory<?>> FACTORIES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Map<Long, Object>> CACHE = new ConcurrentHashMap<>();

	public static void registerFactory(CacheableObjectFactory<?> factory) {
		FACTORIES.put(factory.target(), factory);
	}

	public static <T> T get(Class<T> type, long id) {
		Map<Long, Object> objects = CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
		Object obj = objects.get(id);
		if (obj == null) {
			CacheableObjectFactory<?> factory = factory(type);
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
			if (cfg == null) {
				throw new IllegalArgumentException(factory.entityType() + " not found: " + id);
			}
			Object created = factory.create(cfg);
			obj = objects.putIfAbsent(id, created);
			if (obj == null) {
				obj = created;
			}
		}
		return type.cast(obj);
	}

	private static CacheableObjectFactory<?> factory(Class<?> type) {
		CacheableObjectFactory<?> factory = FACTORIES.get(type);
		if (factory == null) {
			try {
				// the class registers its factory in its static initializer
				Class.forName(type.getName(), true, type.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			factory = FACTORIES.get(type);
		}
		if (factory == null) {
			throw new IllegalStateException("No cache factory for " + type.getName());
		}
		return factory;
	}
}
