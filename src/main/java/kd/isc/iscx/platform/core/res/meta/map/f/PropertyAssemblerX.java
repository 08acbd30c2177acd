/*
 * Writes a value at a dotted path of a target map. Missing or non-map levels are created as new
 * LinkedHashMaps, and a level holding a list is entered at its row index, with empty rows added up
 * to that index.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a value to a dotted path of a target map, creating the missing levels. Where the path
 * crosses a list, the value goes into the list's row at index (rows are added as needed).
 */
public class PropertyAssemblerX {
	private final String path;
	private final String[] names;
	private final int index;

	public PropertyAssemblerX(String path, int index) {
		this.path = path;
		this.names = path.split("\\.");
		this.index = index;
	}

	public void set(Map<String, Object> target, Object value) {
		Map<String, Object> m = target;
		// Every name but the last is a level to enter or create; the last is the key written.
		for (int i = 0; i < names.length - 1; i++) {
			m = child(m, names[i]);
		}
		m.put(names[names.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> child(Map<String, Object> m, String name) {
		Object c = m.get(name);
		// For path "lines.qty" with index 2 and one existing row, two empty rows are added and qty
		// goes into the third row.
		if (c instanceof List) {
			List<Object> rows = (List<Object>) c;
			while (rows.size() <= index) {
				rows.add(new LinkedHashMap<String, Object>());
			}
			return (Map<String, Object>) rows.get(index);
		}
		// A missing key, or a value that is neither list nor map, is replaced by a new empty map;
		// a scalar there is lost.
		if (!(c instanceof Map)) {
			c = new LinkedHashMap<String, Object>();
			m.put(name, c);
		}
		return (Map<String, Object>) c;
	}

	@Override
	public String toString() {
		return path;
	}
}
