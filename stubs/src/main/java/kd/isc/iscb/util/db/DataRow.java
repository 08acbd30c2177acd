// Stand-in for the platform: one result row, a map from column name to value that also reads by position and by name in any letter case.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public DataRow(String[] names, Object[] values) {
		super(names.length * 2);
		this.values = values;
		for (int i = 0; i < names.length; i++) {
			put(names[i], values[i]);
		}
	}

	public Object getValue(int columnIndex) {
		return values[columnIndex];
	}

	@Override
	public Object get(Object key) {
		if (!(key instanceof String) || super.containsKey(key)) {
			return super.get(key);
		}
		for (Map.Entry<String, Object> e : entrySet()) {
			if (e.getKey().equalsIgnoreCase((String) key)) {
				return e.getValue();
			}
		}
		return null;
	}
}
