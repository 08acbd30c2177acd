// Stand-in for the platform: a text template whose #{name} placeholders are filled from a data map.
package kd.isc.iscb.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Format {

	private final String format;
	private final List<Object> parts;

	private Format(String format, List<Object> parts) {
		this.format = format;
		this.parts = parts;
	}

	public static Format parse(String format, Map<?, ?> ctx) {
		List<Object> parts = new ArrayList<Object>();
		int pos = 0;
		while (true) {
			int start = format.indexOf("#{", pos);
			int end = start < 0 ? -1 : format.indexOf('}', start + 2);
			if (end < 0) {
				parts.add(format.substring(pos));
				break;
			}
			parts.add(format.substring(pos, start));
			parts.add(new String[] { format.substring(start + 2, end).trim() });
			pos = end + 1;
		}
		return new Format(format, parts);
	}

	public Object translate(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			if (p instanceof String) {
				sb.append(p);
			} else {
				Object v = lookup(data, ((String[]) p)[0]);
				if (v != null) {
					sb.append(v);
				}
			}
		}
		return sb.toString();
	}

	private static Object lookup(Map<?, ?> data, String name) {
		if (data.containsKey(name)) {
			return data.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object v = data.get(name.substring(0, dot));
			if (v instanceof Map) {
				return lookup((Map<?, ?>) v, name.substring(dot + 1));
			}
		}
		return null;
	}

	public String getFormat() {
		return format;
	}

	@Override
	public String toString() {
		return format;
	}
}
