// Stand-in for the platform: a table column with its SQL binding, JDBC type and the data type that converts values to what the database returns.
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import kd.isc.iscb.util.dt.DataType;

public class Column {

	private final String name;
	private final String binding;
	private final int orginalSqlType;
	private final boolean primaryKey;
	private final SqlDataType dataType;

	public Column(String name, String binding, int sqlType, int scale, boolean primaryKey) {
		this.name = name;
		this.binding = binding;
		this.orginalSqlType = sqlType;
		this.primaryKey = primaryKey;
		this.dataType = new SqlDataType(sqlType, scale);
	}

	public String getName() {
		return name;
	}

	public String getBinding() {
		return binding;
	}

	public DataType getDataType() {
		return dataType;
	}

	public int getSqlType() {
		return dataType.type;
	}

	public int getOrginalSqlType() {
		return orginalSqlType;
	}

	public Object narrow(Object value) {
		return dataType.narrow(value);
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@Override
	public String toString() {
		return name;
	}

	/** A JDBC type folded to the value class the database hands back, so narrowed values equal the values read. */
	public static final class SqlDataType implements DataType {
		final int type;
		private final int scale;

		public SqlDataType(int sqlType, int scale) {
			this.type = fold(sqlType);
			this.scale = scale;
		}

		private static int fold(int t) {
			switch (t) {
			case Types.TINYINT:
			case Types.SMALLINT:
				return Types.INTEGER;
			case Types.NUMERIC:
				return Types.DECIMAL;
			case Types.CHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return Types.VARCHAR;
			case Types.NCLOB:
				return Types.CLOB;
			case Types.FLOAT:
				return Types.DOUBLE;
			case Types.BIT:
				return Types.BOOLEAN;
			default:
				return t;
			}
		}

		@Override
		public Object narrow(Object v) {
			if (v == null) {
				return null;
			}
			if (v instanceof Clob) {
				try {
					Clob c = (Clob) v;
					v = c.getSubString(1, (int) c.length());
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
			switch (type) {
			case Types.INTEGER:
				return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : Integer.valueOf(v.toString().trim());
			case Types.BIGINT:
				return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
			case Types.DECIMAL:
				BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
				return scale >= 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
			case Types.DOUBLE:
				return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
			case Types.REAL:
				return v instanceof Number ? Float.valueOf(((Number) v).floatValue()) : Float.valueOf(v.toString().trim());
			case Types.VARCHAR:
			case Types.CLOB:
				return v.toString();
			case Types.BOOLEAN:
				return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
			case Types.TIMESTAMP:
				return toTimestamp(v);
			case Types.DATE:
				return v instanceof java.sql.Date ? v : v instanceof LocalDate ? java.sql.Date.valueOf((LocalDate) v)
						: v instanceof String && ((String) v).trim().length() == 10 ? java.sql.Date.valueOf(((String) v).trim()) : new java.sql.Date(toTimestamp(v).getTime());
			case Types.TIME:
				return v instanceof Time ? v : v instanceof LocalTime ? Time.valueOf((LocalTime) v) : v instanceof String ? Time.valueOf(((String) v).trim()) : new Time(toTimestamp(v).getTime());
			default:
				return v;
			}
		}

		private static Timestamp toTimestamp(Object v) {
			if (v instanceof Timestamp) {
				return (Timestamp) v;
			}
			if (v instanceof java.util.Date) {
				return new Timestamp(((java.util.Date) v).getTime());
			}
			if (v instanceof LocalDateTime) {
				return Timestamp.valueOf((LocalDateTime) v);
			}
			if (v instanceof LocalDate) {
				return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
			}
			if (v instanceof Number) {
				return new Timestamp(((Number) v).longValue());
			}
			String s = v.toString().trim().replace('T', ' ');
			return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		}

		@Override
		public Object forSave(Object innerValue) {
			return innerValue;
		}

		@Override
		public String toString() {
			switch (type) {
			case Types.INTEGER:
				return "int";
			case Types.BIGINT:
				return "long";
			case Types.DECIMAL:
				return "decimal";
			case Types.DOUBLE:
			case Types.REAL:
				return "double";
			case Types.BOOLEAN:
				return "boolean";
			case Types.TIMESTAMP:
			case Types.DATE:
			case Types.TIME:
				return "datetime";
			default:
				return "string";
			}
		}
	}
}
