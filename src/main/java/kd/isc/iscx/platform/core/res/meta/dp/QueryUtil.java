/*
 * Helpers that turn stored query settings into the pieces DataQuery holds, and that cast filter
 * values for a database column or a schema field. A value is resolved first, so a reference is
 * looked up in the params before it is narrowed, and lists are cast element by element. The
 * helpers that read details return empty lists when a key is missing.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * Filter values are constants or, written as "${path}", a reference to the (dotted) path in the
 * query params; a reference keeps the param's own type before it is cast to the column or field.
 */
public class QueryUtil {

	/**
	 * Matches only a whole value such as "${order.id}"; "${}" and "a${x}" stay literal strings.
	 */
	private static final Pattern PARAM_REF = Pattern.compile("^\\$\\{(.+)\\}$");

	/**
	 * For database columns, each value is narrowed to the column and then converted by the
	 * column's data type for saving; a list is converted element by element into a new list.
	 */
	public static Object cast(Column column, Object value, Map<String, Object> params) {
		value = resolve(value, params);
		DataType type = column.getDataType();
		if (value instanceof List) {
			List<Object> list = new ArrayList<>(((List<?>) value).size());
			for (Object v : (List<?>) value) {
				list.add(type.forSave(column.narrow(v)));
			}
			return list;
		}
		return type.forSave(column.narrow(value));
	}

	public static Object cast(Field field, Object value, Map<String, Object> params) {
		value = resolve(value, params);
		// Value ranges pass through unchanged, without narrowing.
		if (value instanceof ValueRange) {
			return value;
		}
		// A list against a single-valued field is treated as several separate values and narrowed
		// one by one. For a multi-valued field, the whole list goes to narrow as a single value.
		if (value instanceof List && !field.isMultiple()) {
			List<Object> list = new ArrayList<>(((List<?>) value).size());
			for (Object v : (List<?>) value) {
				list.add(field.narrow(v));
			}
			return list;
		}
		return field.narrow(value);
	}

	private static Object resolve(Object value, Map<String, Object> params) {
		if (value instanceof String) {
			Matcher m = PARAM_REF.matcher((String) value);
			if (m.matches()) {
				// Example: "${order.id}" looks up params.order.id through ResourceUtil.getValue;
				// with no params, or with a level missing, the value becomes null.
				return params == null ? null : ResourceUtil.getValue(params, m.group(1).split("\\."));
			}
		}
		return value;
	}

	public static Field getField(StructSchema schema, String column, String entity) {
		Field f = schema.findField(column);
		// Throws instead of returning null, naming the entity and the missing column.
		if (f == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体（%1$s）中不存在字段（%2$s）。", "QueryUtil_0", "isc-iscx-platform-core"), entity, column));
		}
		return f;
	}

	/**
	 * Without result fields every single-valued field of the model is selected. A dotted field is
	 * nested the same way as runtime.util.Util.initRequiresMap does.
	 */
	public static Map<String, Object> createRequiredFieldsMap(AbstractDataModel model, List<String> resultFields) {
		StructSchema schema = model.getDataType();
		Map<String, Object> requires = new LinkedHashMap<>();
		// Default selection is every field that is not multi-valued, in schema order; the value 1
		// only marks a field as selected.
		if (resultFields == null || resultFields.isEmpty()) {
			for (Field f : schema.getFields()) {
				if (!f.isMultiple()) {
					requires.put(f.getName(), 1);
				}
			}
			return requires;
		}
		for (String field : resultFields) {
			// Every listed field is checked, so a misspelt name fails with both the model and the
			// field in the message.
			if (schema.findField(field) == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据模型（%1$s）中不存在字段（%2$s）。", "QueryUtil_1", "isc-iscx-platform-core"), model, field));
			}
			// Plain names are added at the top level in list order; dotted names are split and
			// their parts passed to SQLUtil.addEntryProperty.
			if (field.indexOf('.') < 0) {
				requires.put(field, 1);
			} else {
				SQLUtil.addEntryProperty(requires, field.split("\\."));
			}
		}
		return requires;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> getFilters(Map<String, Object> details) {
		List<Map<String, Object>> filters = (List<Map<String, Object>>) details.get("filters");
		// Missing filters become an immutable empty list, which callers must not add to.
		return filters == null ? Collections.emptyList() : filters;
	}

	/**
	 * Items of "order_by" hold sort_field and sort_mode (DESC or ascending).
	 */
	@SuppressWarnings("unchecked")
	static List<Pair<String, String>> getOrderBy(Map<String, Object> details) {
		List<Map<String, Object>> items = (List<Map<String, Object>>) details.get("order_by");
		if (items == null) {
			return Collections.emptyList();
		}
		List<Pair<String, String>> orderBy = new ArrayList<>(items.size());
		for (Map<String, Object> item : items) {
			// One Pair per item, in stored order; neither part is checked here.
			orderBy.add(new Pair<>(D.s(item.get("sort_field")), D.s(item.get("sort_mode"))));
		}
		return orderBy;
	}
}
