/*
 * Static helpers used by resource code: walking nested detail maps, fetching a resource by id
 * through the object cache, and describing the sub-fields of a multi-language string.
 */
package kd.isc.iscx.platform.core.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscx.platform.core.res.meta.Resource;

public final class ResourceUtil {

	/**
	 * The locales of a multi-language string, in the order its text falls back through them.
	 */
	private static final String[] LOCALES = { "zh_CN", "zh_TW", "en_US" };

	private ResourceUtil() {
	}

	/**
	 * Walks nested maps along the path; null when a level is missing or not a map.
	 */
	@SuppressWarnings("unchecked")
	public static Object getValue(Map<String, Object> map, String... path) {
		// Starts at the root, so an empty path returns the map itself. Example: {a:{b:1}} with
		// path a,b yields 1, while a,b,c yields null because 1 is not a map.
		Object value = map;
		for (String key : path) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	public static Resource getResource(long id) {
		// The lookup goes through CacheableObjectManager keyed by Resource.class; Resource
		// registers a factory for that class in its static initializer.
		return CacheableObjectManager.get(Resource.class, id);
	}

	/**
	 * The sub-fields of a multi-language string: one string field per locale.
	 */
	public static List<Map<String, Object>> buildMultiStringFieldMap() {
		// Each call builds new maps in LOCALES order, so callers may modify them; field and label
		// both hold the locale code.
		List<Map<String, Object>> fields = new ArrayList<>(LOCALES.length);
		for (String locale : LOCALES) {
			Map<String, Object> field = new HashMap<>(4);
			field.put("field", locale);
			field.put("label", locale);
			field.put("data_type", "string");
			fields.add(field);
		}
		return fields;
	}
}
