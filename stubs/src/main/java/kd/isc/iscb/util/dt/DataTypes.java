// Stand-in for the platform: the built-in data types (scalars by name, list types).
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class DataTypes {

	private static final Map<String, DataType> SCALARS = new HashMap<String, DataType>();

	static {
		register(new Scalar("string"), "varchar", "nvarchar", "text", "char");
		register(new Scalar("int"), "integer");
		register(new Scalar("long"), "bigint");
		register(new Scalar("decimal"), "number", "numeric");
		register(new Scalar("double"), "float");
		register(new Scalar("boolean"), "bool");
		register(new Scalar("datetime"), "date", "timestamp");
	}

	private DataTypes() {
	}

	private static void register(DataType type, String... aliases) {
		SCALARS.put(type.toString(), type);
		for (String a : aliases) {
			SCALARS.put(a, type);
		}
	}

	public static ListType listType(DataType elementType) {
		return new ListType(elementType);
	}

	/** The scalar type of that name (case-insensitive), or null when unknown. */
	public static DataType get(String name) {
		return name == null ? null : SCALARS.get(name.trim().toLowerCase());
	}

	private static final class Scalar implements DataType {

		private final String name;

		Scalar(String name) {
			this.name = name;
		}

		@Override
		public Object narrow(Object v) {
			if (v == null) {
				return null;
			}
			if ("string".equals(name)) {
				if (v instanceof BigDecimal) {
					return ((BigDecimal) v).toPlainString();
				}
				return v instanceof Date ? format((Date) v) : v.toString();
			}
			if (v instanceof CharSequence && v.toString().trim().isEmpty()) {
				return null;
			}
			switch (name) {
			case "int":
				return D.i(v instanceof CharSequence ? D.n(v) : v);
			case "long":
				return D.l(v);
			case "decimal":
				return D.n(v);
			case "double":
				return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
			case "boolean":
				return D.x(v);
			default:
				return toTimestamp(v);
			}
		}

		@Override
		public Object forSave(Object innerValue) {
			return innerValue;
		}

		@Override
		public Object forJson(Object innerValue) {
			return innerValue instanceof Date ? format((Date) innerValue) : innerValue;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Timestamp toTimestamp(Object v) {
		if (v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		String s = v.toString().trim().replace('T', ' ');
		String[] patterns = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns) {
			if (s.length() >= p.length() - 2) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setLenient(false);
					return new Timestamp(f.parse(s).getTime());
				} catch (java.text.ParseException e) {
					// try the next pattern
				}
			}
		}
		throw new IllegalArgumentException("Not a date/time: " + s);
	}
}
