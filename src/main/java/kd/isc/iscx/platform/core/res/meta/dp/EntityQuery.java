/*
 * Runs a DataQuery against a named entity through the connection's factory instead of through SQL.
 * Filter rows are rebuilt as new maps, with the fixed value cast against the matching field of the
 * output schema. A ValueRange value expands into two rows, ">=" the lower bound and "<=" the upper
 * bound, wrapped in an extra pair of brackets. Order-by pairs become maps with "sort_field" and
 * "sort_mode" keys. The wrapper takes its total from the reader and a tag made from the entity
 * name.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class EntityQuery {
	
	/**
	 * 根据查询过滤条件，查询实体数据
	 * 
	 * @return 返回数据结果集
	 */
	@SuppressWarnings("rawtypes")
	public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query, String entity, Map<String, Object> params) {
		
		List<Map<String, Object>> filters = prepareFilters(query, params, entity);

		Map<String, Object> required = query.getRequired();

		List<Map<String, String>> orderBy = prepareOrderBy(query.getOrderBy());

		// The required-field map goes to the factory as the query gives it.
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, required, filters, orderBy);

		return new ObjectReaderWrapper(reader.getTotalCount(), reader, query.getOutput().getDataType(), entity + "-ENTITY-QUERY");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> prepareFilters(DataQuery query, Map<String, Object> params, String entity) {
		try {

			StructSchema schema = query.getOutput().getDataType();
			List<Map<String, Object>> filter = new ArrayList<>();

			for (Map<String, Object> map : query.getFilters()) {

				Object filterColumn = map.get("filter_column");
				// A row with no column is skipped, and its link is dropped along with it.
				if (filterColumn == null) {
					continue;
				}

				Object compare = map.get("filter_compare");

				// The field is looked up in the output schema, with the entity name also passed.
				Field f = QueryUtil.getField(schema, D.s(map.get("filter_column")), entity);

				Object value = QueryUtil.cast(f, map.get("filter_value_fixed"), params);

				if (value instanceof ValueRange) {
					handleValueRange(filter, map, filterColumn, (ValueRange) value);
					continue;
				}

				// The rebuilt row holds the cast value under "filter_value", not the input key
				// "filter_value_fixed".
				Map<String, Object> item = new HashMap<>();

				item.put("filter_left_bracket", map.get("filter_left_bracket"));

				item.put("filter_column", filterColumn);
				item.put("filter_compare", compare);
				item.put("filter_value", value);
				item.put("filter_right_bracket", map.get("filter_right_bracket"));

				item.put("filter_link", map.get("filter_link"));

				filter.add(item);

			}
			return filter;
		} catch (Throwable th) {
			String tips = ResManager.loadKDString("在实体查询处理过滤条件时发生异常，请检查编码为[%s]的实体查询资源的过滤条件",
					"EntityQuery_0", "isc-iscx-platform-core", query.getNumber());
			throw new IscBizException(tips, th);
		}
	}

	private static void handleValueRange(List<Map<String, Object>> filter, Map<String, Object> map,
                                         Object filterColumn, ValueRange<?> range) {
		
		// Example: a row with "(" and ")", link OR, and range [1, 10] gives "((" col >= 1 AND,
		// then col <= 10 "))" OR. When a bracket converts to null, only the added bracket is used.
		Map<String, Object> item = new HashMap<>(5);
		String leftBracket = D.s(map.get("filter_left_bracket"));
		String rightBracket = D.s(map.get("filter_right_bracket"));

		item.put("filter_left_bracket", leftBracket == null ? "(" : ("(" + leftBracket));
		item.put("filter_column", filterColumn);
		item.put("filter_compare", ">=");
		item.put("filter_value", range.getLBound());
		// AND joins the two halves of the range, and the row's own link moves to the second half
		// so it still joins the next condition.
		item.put("filter_link", "AND");
		filter.add(item);
		
		item = new HashMap<>(5);
		item.put("filter_column", filterColumn);
		item.put("filter_compare", "<=");
		item.put("filter_value", range.getUBound());
		item.put("filter_right_bracket", rightBracket == null ? ")" : (rightBracket + ")"));
		item.put("filter_link", map.get("filter_link"));
		filter.add(item);
	}
	
	/**
	 * 获取排序字段
	 * 
	 * @param orderBy
	 */
	private static List<Map<String, String>> prepareOrderBy(List<Pair<String, String>> orderBy) {
		// Each pair's A is the field name and its B is the sort mode.
		List<Map<String, String>> orderByList = new ArrayList<>(orderBy.size());
		for (Pair<String, String> pair : orderBy) {
			Map<String, String> orderItem = new HashMap<>();
			orderItem.put("sort_field", pair.getA());
			orderItem.put("sort_mode", pair.getB());
			orderByList.add(orderItem);
		}
		return orderByList;
	}
}
