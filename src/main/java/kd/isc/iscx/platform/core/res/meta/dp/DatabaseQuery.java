/*
 * Builds one parameterized SELECT from a DataQuery's required fields, filter rows and order-by
 * pairs against a table schema, then runs it over a JDBC connection and wraps the rows with a
 * total count and the SQL text. prepareQuerySQL appends the SELECT, FROM, optional WHERE and
 * optional ORDER BY parts to one StringBuilder. For each "?" it writes, appendCompare adds the
 * bound value and its java.sql.Types code to two parallel lists, so both lists stay the same
 * length and in placeholder order. The same SQL and parameters run twice: first for the count when
 * the connection supports it, then for the rows.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class DatabaseQuery {

	private static final String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";

	private static final String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";

	private static final String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";

	private static final String COMPARE_ENDS_WITH = "ENDS_WITH";

	private static final String COMPARE_CONTAINS = "CONTAINS";

	private static final String COMPARE_STARTS_WITH = "STARTS_WITH";

	private static final String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";

	private static final String COMPARE_IS_NULL = "IS_NULL";

	private static final String COMPARE_IN = "in";

	private static final String COMPARE_NOT_IN = "not in";

	/**
	 * 根据查询过滤条件，拼装SQL
	 * 
	 * @return 返回数据结果集
	 */
	public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query, Schema table, Map<String, Object> params, int bufferSize) {

		// SQL参数
		List<Integer> types = new ArrayList<>();
		// values and types are filled in step by the WHERE builder: the n-th type code describes
		// the n-th value, which binds to the n-th "?" in the SQL.
		List<Object> values = new ArrayList<>();

		// SQL语句
		String sql = prepareQuerySQL(src, query, table, params, types, values);

		// 调用查询
		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) src;
		// The count runs before the row query, with the same SQL and parameter lists.
		int total = executeTotalCount(cn, sql, values, types);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);

		return new ObjectReaderWrapper(total, reader, query.getOutput().getDataType(), sql);
	}

	private static int executeTotalCount(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		if (cn.supportsExecuteCount()) {
			// The long count is narrowed to int; a count above Integer.MAX_VALUE would wrap.
			return (int) DbUtil.executeCount(cn, sql, values, types);
		}
		// -1 is passed on as the total when the connection cannot run a count.
		return -1;
	}

	/**
	 * 根据查询过滤条件，拼装SQL，参数值和类型写入values、types
	 * 
	 * @return 返回SQL语句
	 */
	private static String prepareQuerySQL(ConnectionWrapper src, DataQuery query, Schema table, Map<String, Object> params, List<Integer> types, List<Object> values) {
		StringBuilder sql = new StringBuilder(1024);

		sql.append("SELECT ");
		appendSelect(sql, query, table, src);

		sql.append(" FROM ").append(table.getQuotedName());

		// WHERE条件语句
		if (!query.getFilters().isEmpty()) {
			sql.append(" WHERE ");
			appendWhere(sql, query, table, src, values, types, params);
		}

		if (!query.getOrderBy().isEmpty()) {
			sql.append(" ORDER BY ");
			appendOrderBy(sql, query, table, src);
		}
		return sql.toString();
	}

	private static void appendOrderBy(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src) {
		boolean first = true;
		for (Pair<String, String> orderItem : query.getOrderBy()) {
			first = appendFieldSeperator(sql, first);
			Column column = table.getField(orderItem.getKey());
			// Sort pairs are keyed by field name. Only a value equal to "DESC" in any case adds
			// DESC: "desc" gives " DESC", while "ASC" or null adds nothing, which means the
			// default order.
			sql.append(column.getBinding());
			if ("DESC".equalsIgnoreCase(orderItem.getValue())) {
				sql.append(" DESC");
			}
		}
	}

	/**
	 * 拼装Where语句
	 * 
	 * @param sql
	 * @param query
	 * @param table
	 * @param src
	 * @param values
	 * @param types
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	private static void appendWhere(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src, List<Object> values, List<Integer> types, Map<String, Object> params) {
		List<Map<String, Object>> filters = query.getFilters();
		innerAppendWhere(sql, table, values, types, params, filters);
	}

	/**
	 * 拼装Filter的Where语句
	 */
	public static void innerAppendWhere(StringBuilder sql, Schema table, List<Object> values, List<Integer> types, Map<String, Object> params, List<Map<String, Object>> filters) {
		// lastIndex marks the final row, which gets no link keyword after it.
		int i = 0, size = filters.size(), lastIndex = size - 1;
		// 逐行拼装
		for (Map<String, Object> item : filters) {
			// Brackets are copied as given from each row, so the rows themselves must balance
			// them.
			sql.append(nullToEmpty(item.get("filter_left_bracket")));

			Object value = item.get("filter_value_fixed");
			// An ignored value becomes the no-op " 1=1 ", so the row's brackets and links around
			// it still form valid SQL.
			if (Filter.isIgnoredFilterItem(value)) {
				sql.append(" 1=1 ");
			} else {
				Column column = table.getField(D.s(item.get("filter_column")));
				// The fixed value is converted against the column, with params passed in, before
				// it is compared.
				value = QueryUtil.cast(column, value, params);

				// 比较操作
				appendCompare(sql, column, value, D.s(item.get("filter_compare")), values, types);
			}

			sql.append(nullToEmpty(item.get("filter_right_bracket")));

			if (i < lastIndex) {
				// Each row's link joins it to the next row, and the last row's link is never used.
				// Anything but "OR", including null, gives AND. Example: links OR, null, OR give
				// "r1 OR r2 AND r3".
				sql.append("OR".equals(item.get("filter_link")) ? " OR " : " AND ");
			}
			i++;
		}
	}

	private static void appendCompare(StringBuilder sql, Column c, Object value, String filterCompare, List<Object> values, List<Integer> types) {
		sql.append(c.getBinding()).append(' ');
		switch (filterCompare) {
		// The pattern cases bind the value joined with "%" as a VARCHAR: for example, CONTAINS
		// with "ab" binds "%ab%", and ENDS_WITH binds "%ab".
		case COMPARE_STARTS_WITH:
			sql.append("like ?");
			values.add(value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_CONTAINS:
			sql.append("like ?");
			values.add("%" + value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_ENDS_WITH:
			sql.append("like ?");
			values.add("%" + value);
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_STARTS_WITH:
			sql.append("not like ?");
			values.add(value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_CONTAINS:
			sql.append("not like ?");
			values.add("%" + value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_ENDS_WITH:
			sql.append("not like ?");
			values.add("%" + value);
			types.add(Types.VARCHAR);
			break;
		// The null checks bind no parameter, so values and types stay unchanged.
		case COMPARE_IS_NULL:
			sql.append("is null");
			break;
		case COMPARE_IS_NOT_NULL:
			sql.append("is not null");
			break;
		// The operator text itself ("in" or "not in") goes into the SQL, followed by one "?" per
		// element. Example: "in" with [1, 2, 3] gives "col in(?, ?, ?)" and three INTEGER codes.
		case COMPARE_IN:
		case COMPARE_NOT_IN:
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				if (!list.isEmpty()) {
					sql.append(filterCompare).append('(');
					boolean first = true;
					for (Object v : list) {
						first = appendFieldSeperator(sql, first);
						sql.append('?');
						values.add(v);
						types.add(getSqlType(v));
					}
					sql.append(')');
				} else {
					// An empty list is rejected because "in()" is not valid SQL.
					throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值列表为空。", "DatabaseQuery_4", "isc-iscx-platform-core",new Object[0]), c.getName()));
				}
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值格式不是列表。", "DatabaseQuery_5", "isc-iscx-platform-core",
						new Object[0]), c.getName()));
			}
			break;
		// Any other operator string is written as given between the column and "?". With a null
		// value, "=" becomes IS NULL, "<>" becomes IS NOT NULL, and any other operator throws.
		default:// = <> >= <=
			if (value == null) {
				if ("=".equals(filterCompare)) {
					sql.append(" IS NULL");
					break;
				} else if ("<>".equals(filterCompare)) {
					sql.append(" IS NOT NULL");
					break;
				}
				throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）的比较值为NULL，不支持比较运算“%2$s”。", "DatabaseQuery_6",
						"isc-iscx-platform-core", new Object[0]), c.getName(), filterCompare));
			}
			sql.append(filterCompare).append(" ? ");
			values.add(value);
			// Value types that getSqlType does not map, such as Boolean, throw
			// IllegalArgumentException here.
			types.add(getSqlType(value));
			break;
		}
	}

	private static String nullToEmpty(Object value) {
		return value == null ? "" : value.toString();
	}

	private static void appendSelect(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src) {
		boolean first = true;
		// Column order in the SELECT follows the key order of the required map.
		for (String key : query.getRequired().keySet()) {
			first = appendFieldSeperator(sql, first);
			Column column = table.getField(key);
			sql.append(column.getBinding());
		}
	}

	/**
	 * Appends ", " before every item except the first and returns the updated flag, which callers
	 * store back into their own flag.
	 */
	private static boolean appendFieldSeperator(StringBuilder sql, boolean first) {
		if (first) {
			first = false;
		} else {
			sql.append(", ");
		}
		return first;
	}

	/**
	 * The order of the checks matters: java.sql.Date and java.sql.Time extend java.util.Date, so
	 * they are tested first to get DATE and TIME rather than TIMESTAMP. java.sql.Timestamp falls
	 * through to TIMESTAMP.
	 */
	public static int getSqlType(Object value) {
		if (value instanceof Integer) {
			return Types.INTEGER;
		}
		if (value instanceof String) {
			return Types.VARCHAR;
		}
		if (value instanceof Long) {
			return Types.BIGINT;
		}
		if (value instanceof BigDecimal) {
			return Types.DECIMAL;
		}
		if (value instanceof Date) {
			return Types.DATE;
		}
		if (value instanceof Time) {
			return Types.TIME;
		}
		if (value instanceof java.util.Date) {
			return Types.TIMESTAMP;
		}
		if (value instanceof byte[]) {
			return Types.VARBINARY;
		}
		if (value instanceof Double) {
			return Types.DOUBLE;
		}
		if (value instanceof Float) {
			return Types.FLOAT;
		}
		// null and unmapped types fail, and the message gives the value and its class name.
		throw new IllegalArgumentException(value == null ? "null" : (value + ":" + value.getClass().getName()));
	}

}
