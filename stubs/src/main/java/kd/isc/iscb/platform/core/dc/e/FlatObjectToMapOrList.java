// Stand-in for the platform: script function flatObjectToMapOrList(value) turning JSON text or a map with dotted keys ("a.b", "rows.0.x") into nested maps and lists.
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FlatObjectToMapOrList implements NativeFunction {

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object value = args.length == 0 ? null : args[0];
		if (value instanceof String) {
			return Json.toObject((String) value);
		}
		if (!(value instanceof Map)) {
			return value;
		}
		Map<String, Object> root = new LinkedHashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			put(root, String.valueOf(e.getKey()).split("\\."), 0, e.getValue());
		}
		return root;
	}

	@SuppressWarnings("unchecked")
	private static Object put(Object node, String[] path, int i, Object value) {
		String key = path[i];
		boolean last = i == path.length - 1;
		boolean nextIsIndex = !last && path[i + 1].matches("\\d+");
		if (node instanceof List) {
			List<Object> list = (List<Object>) node;
			int index = Integer.parseInt(key);
			while (list.size() <= index) {
				list.add(null);
			}
			list.set(index, last ? value : put(list.get(index) != null ? list.get(index) : nextIsIndex ? new ArrayList<>() : new LinkedHashMap<>(), path, i + 1, value));
			return list;
		}
		Map<String, Object> map = (Map<String, Object>) node;
		Object child = map.get(key);
		map.put(key, last ? value : put(child != null ? child : nextIsIndex ? new ArrayList<>() : new LinkedHashMap<>(), path, i + 1, value));
		return map;
	}
}
