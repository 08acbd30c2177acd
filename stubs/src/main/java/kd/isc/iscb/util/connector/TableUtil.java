// Stand-in for the platform: builds parameterised INSERT, UPDATE and DELETE statements for a table.
package kd.isc.iscb.util.connector;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

public final class TableUtil {

	private TableUtil() {
	}

	public static String prepareInsertSQL(Table table, List<String> fieldNames) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getQuotedName()).append(" (");
		StringBuilder marks = new StringBuilder();
		for (String name : fieldNames) {
			if (marks.length() > 0) {
				sql.append(", ");
				marks.append(", ");
			}
			sql.append(table.getField(name).getBinding());
			marks.append('?');
		}
		return sql.append(") VALUES (").append(marks).append(')').toString();
	}

	public static String prepareUpdateSQL(Table table, List<Column> setFields, List<Column> whereFields) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
		for (int i = 0; i < setFields.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(setFields.get(i).getBinding()).append(" = ?");
		}
		return appendWhere(sql, whereFields);
	}

	public static String prepareDeleteSQL(Table table, List<Column> whereFields) {
		return appendWhere(new StringBuilder("DELETE FROM ").append(table.getQuotedName()), whereFields);
	}

	@SafeVarargs
	public static List<Integer> prepareParamTypes(List<Column>... lists) {
		List<Integer> types = new ArrayList<>();
		for (List<Column> list : lists) {
			for (Column c : list) {
				types.add(c.getSqlType());
			}
		}
		return types;
	}

	private static String appendWhere(StringBuilder sql, List<Column> whereFields) {
		for (int i = 0; i < whereFields.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(whereFields.get(i).getBinding()).append(" = ?");
		}
		return sql.toString();
	}
}
