// Stand-in for the platform: the parameter description of an API (its fields with name, type and multiplicity).
package kd.isc.iscb.platform.core.apic;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.db.Column;

public class IscApiParam {

	private final List<Field> fields;

	public IscApiParam(List<Field> fields) {
		this.fields = fields;
	}

	public List<Field> getFields() {
		return fields;
	}

	public static class Field {
		private final String name;
		private final String dataType;
		private final boolean multiple;
		private final Column.SqlDataType type;

		public Field(String name, String dataType, String label, boolean isMultiple, boolean isRequired, List<Field> children) {
			this.name = name;
			this.dataType = dataType;
			this.multiple = isMultiple;
			this.type = sqlType(dataType);
		}

		private static Column.SqlDataType sqlType(String dataType) {
			switch (dataType == null ? "" : dataType.toLowerCase()) {
			case "string":
			case "varchar":
			case "nvarchar":
				return new Column.SqlDataType(Types.VARCHAR, -1);
			case "int":
			case "integer":
				return new Column.SqlDataType(Types.INTEGER, -1);
			case "long":
			case "bigint":
				return new Column.SqlDataType(Types.BIGINT, -1);
			case "decimal":
				return new Column.SqlDataType(Types.DECIMAL, -1);
			case "double":
				return new Column.SqlDataType(Types.DOUBLE, -1);
			case "boolean":
				return new Column.SqlDataType(Types.BOOLEAN, -1);
			case "datetime":
				return new Column.SqlDataType(Types.TIMESTAMP, -1);
			case "date":
				return new Column.SqlDataType(Types.DATE, -1);
			default:
				return null;
			}
		}

		public String getName() {
			return name;
		}

		public String getDataType() {
			return dataType;
		}

		/** The value in this field's type; a multiple field gives a list of such values. */
		public Object narrow(Object value) {
			if (value == null || type == null) {
				return value;
			}
			if (multiple && (value instanceof Collection || value instanceof Object[])) {
				List<Object> list = new ArrayList<>();
				for (Object v : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
					list.add(type.narrow(v));
				}
				return list;
			}
			return type.narrow(value);
		}

		@Override
		public String toString() {
			return name + ":" + dataType;
		}
	}
}
