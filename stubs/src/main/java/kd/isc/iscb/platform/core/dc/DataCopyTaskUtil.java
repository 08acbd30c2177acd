// Stand-in for the platform: turns configured filter rows into the client filter items kept with an event binding.
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public final class DataCopyTaskUtil {

	private DataCopyTaskUtil() {
	}

	/** Items without a column are dropped; the value is the fixed value (or the given one); missing compare means "=". */
	public static List<Map<String, Object>> parseFilters(List<Map<String, Object>> filters) {
		List<Map<String, Object>> list = new ArrayList<>(filters.size());
		for (Map<String, Object> f : filters) {
			String column = D.s(f.get("filter_column"));
			if (column == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("filter_left_bracket", D.s(f.get("filter_left_bracket")));
			item.put("filter_column", column);
			String compare = D.s(f.get("filter_compare"));
			item.put("filter_compare", compare == null ? "=" : compare);
			item.put("filter_value", f.containsKey("filter_value_fixed") ? f.get("filter_value_fixed") : f.get("filter_value"));
			item.put("filter_right_bracket", D.s(f.get("filter_right_bracket")));
			item.put("filter_link", "OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? "OR" : "AND");
			list.add(item);
		}
		return list;
	}
}
