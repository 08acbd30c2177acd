// Stand-in for the platform: builds the tree of required fields (plain fields map to 1, entry paths to nested maps).
package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SQLUtil {

	private SQLUtil() {
	}

	@SuppressWarnings("unchecked")
	public static void addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> node = requires;
		for (int i = 0; i < path.length - 1; i++) {
			Object child = node.get(path[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				node.put(path[i], child);
			}
			node = (Map<String, Object>) child;
		}
		node.putIfAbsent(path[path.length - 1], 1);
	}

	public static void setRequires(Map<String, Object> requires, String fieldPath) {
		if (fieldPath == null) {
			return;
		}
		if (fieldPath.indexOf('.') < 0) {
			requires.putIfAbsent(fieldPath, 1);
		} else {
			addEntryProperty(requires, fieldPath.split("\\."));
		}
	}
}
