// Stand-in for the platform: a small JSON serializer and parser (objects keep key order, integers stay Integer/Long).
package kd.isc.iscb.util.misc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	public static String toString(Object o) {
		return toString(o, false);
	}

	public static String toString(Object o, boolean pretty) {
		StringBuilder sb = new StringBuilder();
		write(sb, o, pretty ? 0 : -1);
		return sb.toString();
	}

	private static void newLine(StringBuilder sb, int indent) {
		if (indent >= 0) {
			sb.append('\n');
			for (int i = 0; i < indent; i++) {
				sb.append("  ");
			}
		}
	}

	private static void write(StringBuilder sb, Object o, int indent) {
		int inner = indent < 0 ? -1 : indent + 1;
		if (o == null) {
			sb.append("null");
		} else if (o instanceof String || o instanceof Character) {
			quote(sb, o.toString());
		} else if (o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof BigDecimal) {
			sb.append(((BigDecimal) o).toPlainString());
		} else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				sb.append("null");
			} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(o);
			}
		} else if (o instanceof Number) {
			sb.append(o);
		} else if (o instanceof Enum) {
			quote(sb, ((Enum<?>) o).name());
		} else if (o instanceof Date) {
			quote(sb, new java.sql.Timestamp(((Date) o).getTime()).toString());
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				newLine(sb, inner);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue(), inner);
			}
			if (!first) {
				newLine(sb, indent);
			}
			sb.append('}');
		} else if (o instanceof Pair) {
			Pair<?, ?> p = (Pair<?, ?>) o;
			Object key = p.getKey();
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("key", key == null || key instanceof String || key instanceof Number || key instanceof Boolean
					? key : key.toString());
			m.put("value", p.getValue());
			write(sb, m, indent);
		} else if (o instanceof Collection || o.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			if (o instanceof Collection) {
				list.addAll((Collection<?>) o);
			} else {
				for (int i = 0, n = Array.getLength(o); i < n; i++) {
					list.add(Array.get(o, i));
				}
			}
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				newLine(sb, inner);
				write(sb, list.get(i), inner);
			}
			if (!list.isEmpty()) {
				newLine(sb, indent);
			}
			sb.append(']');
		} else {
			quote(sb, o.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	public static Object toObject(String text) {
		if (text == null) {
			return null;
		}
		Parser p = new Parser(text);
		p.skip();
		if (p.pos >= text.length()) {
			return null;
		}
		Object v = p.value();
		p.skip();
		if (p.pos < text.length()) {
			throw p.error("unexpected text");
		}
		return v;
	}

	private static final class Parser {
		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		IllegalArgumentException error(String msg) {
			return new IllegalArgumentException("JSON " + msg + " at " + pos);
		}

		void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		char next() {
			skip();
			if (pos >= s.length()) {
				throw error("unexpected end");
			}
			return s.charAt(pos);
		}

		void expect(char c) {
			if (next() != c) {
				throw error("expected '" + c + "'");
			}
			pos++;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if (next() == '}') {
					pos++;
					return map;
				}
				while (true) {
					if (next() != '"') {
						throw error("expected key");
					}
					String key = string();
					expect(':');
					map.put(key, value());
					char d = next();
					pos++;
					if (d == '}') {
						return map;
					}
					if (d != ',') {
						throw error("expected ',' or '}'");
					}
				}
			}
			if (c == '[') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				if (next() == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					char d = next();
					pos++;
					if (d == ']') {
						return list;
					}
					if (d != ',') {
						throw error("expected ',' or ']'");
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			return number();
		}

		String string() {
			pos++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw error("unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					sb.append(e);
				}
			}
		}

		Object number() {
			int start = pos;
			boolean decimal = false;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (c == '.' || c == 'e' || c == 'E') {
					decimal = true;
				} else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
					break;
				}
				pos++;
			}
			String t = s.substring(start, pos);
			if (t.isEmpty()) {
				throw error("unexpected character");
			}
			if (decimal) {
				return new BigDecimal(t);
			}
			BigInteger b = new BigInteger(t);
			if (b.bitLength() < 32) {
				return b.intValue();
			}
			if (b.bitLength() < 64) {
				return b.longValue();
			}
			return new BigDecimal(b);
		}
	}
}
