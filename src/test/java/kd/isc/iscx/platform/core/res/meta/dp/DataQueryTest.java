/*
 * Each case saves a DataQuery resource with the given filters and order, runs it through
 * DataCompareUtil.queryList on a connector's connection, and compares the returned id column in
 * order. The cases cover IN lists both fixed and taken from a parameter, bracketed OR with string
 * matches, an entity-system query, and comparisons against null, including two that must be
 * rejected.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/** Filters and order of a DataQuery over the sample source table orders (rows 101-105) and over the entity system erp. */
class DataQueryTest {
	/**
	 * Source of fresh resource ids; it is incremented before each save, so every call gets its own
	 * resource.
	 */
	private static long next = 950;

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	private static List<Object> ids(String filters, String order, Map<String, Object> params) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
		row.set("id", ++next);
		row.set("number", "p1_query_" + next);
		row.set("type", "DataQuery");
		// Only the filters and order vary between calls, and they are spliced in as raw JSON text,
		// so each argument must itself be valid JSON.
		row.set("details", "{\"input\":{\"id\":100},\"output\":{\"id\":101},\"ts_field\":\"modify_time\",\"filters\":" + filters
				+ ",\"order_by\":" + order + "}");
		SaveServiceHelper.save(new DynamicObject[] { row });
		return ids((DataQuery) ResourceUtil.getResource(next), 11, params);
	}

	private static List<Object> ids(DataQuery query, long connector, Map<String, Object> params) {
		List<Object> ids = new ArrayList<>();
		// The connection is closed by try-with-resources even if the query throws.
		try (ConnectionWrapper cn = Connector.get(connector).getConnection()) {
			for (Map<String, Object> r : DataCompareUtil.queryList(cn, query, 0, params)) {
				// Ids are reduced to int so that the expected List.of integers match whatever
				// numeric type comes back.
				ids.add(((Number) r.get("id")).intValue());
			}
		}
		return ids;
	}

	private static List<Object> ids(String filters, String order) {
		return ids(filters, order, Collections.emptyMap());
	}

	@Test
	void inAndOrderDescending() {
		// Only OPEN and PAID rows remain, ordered by amount from highest to lowest.
		assertEquals(List.of(105, 103, 101, 102), ids("[{\"filter_column\":\"status\",\"filter_compare\":\"in\",\"filter_value_fixed\":[\"OPEN\",\"PAID\"]}]",
				"[{\"sort_field\":\"amount\",\"sort_mode\":\"DESC\"}]"));
		// The list bound to ${ids} is [104, 101], yet the result follows the sort on id: 101, then
		// 104.
		assertEquals(List.of(101, 104), ids("[{\"filter_column\":\"id\",\"filter_compare\":\"in\",\"filter_value_fixed\":\"${ids}\"}]",
				"[{\"sort_field\":\"id\"}]", Map.of("ids", List.of(104, 101))));
	}

	@Test
	void likeComparesWithBracketsAndOr() {
		// Reads as (customer starts with C OR ends with n) AND customer does not contain x, which
		// leaves rows 103 and 104.
		assertEquals(List.of(103, 104), ids("[{\"filter_left_bracket\":\"(\",\"filter_column\":\"customer\",\"filter_compare\":\"STARTS_WITH\",\"filter_value_fixed\":\"C\",\"filter_link\":\"OR\"},"
				+ "{\"filter_column\":\"customer\",\"filter_compare\":\"ENDS_WITH\",\"filter_value_fixed\":\"n\",\"filter_right_bracket\":\")\"},"
				+ "{\"filter_column\":\"customer\",\"filter_compare\":\"NOT_CONTAINS\",\"filter_value_fixed\":\"x\"}]", "[{\"sort_field\":\"id\"}]"));
	}

	/** The entity system's link runs the query as an entity query: (region = ${region} OR qty >= 7) AND code <> 'E-3', by qty descending. */
	@Test
	void entityQueryOnAnEntitySystemLink() {
		DataQuery query = (DataQuery) ResourceUtil.getResource(6012);
		// Changing only the region parameter from N to S swaps row 1 for row 5, while rows 2 and 4
		// stay first.
		assertEquals(List.of(2, 4, 1), ids(query, 6002, Map.of("region", "N")));
		assertEquals(List.of(2, 4, 5), ids(query, 6002, Map.of("region", "S")));
	}

	@Test
	void nullComparisons() {
		String order = "[{\"sort_field\":\"id\"}]";
		// An = against null matches the same rows as IS_NULL, and a <> against null matches the
		// remaining ones.
		assertEquals(List.of(102, 104), ids("[{\"filter_column\":\"note\",\"filter_compare\":\"=\",\"filter_value_fixed\":null}]", order));
		assertEquals(List.of(101, 103, 105), ids("[{\"filter_column\":\"note\",\"filter_compare\":\"<>\",\"filter_value_fixed\":null}]", order));
		assertEquals(List.of(102, 104), ids("[{\"filter_column\":\"note\",\"filter_compare\":\"IS_NULL\"}]", order));
		// An ordering comparison with null and an empty IN list are both rejected with
		// IscBizException.
		assertThrows(IscBizException.class, () -> ids("[{\"filter_column\":\"note\",\"filter_compare\":\">\",\"filter_value_fixed\":null}]", order));
		assertThrows(IscBizException.class, () -> ids("[{\"filter_column\":\"id\",\"filter_compare\":\"in\",\"filter_value_fixed\":[]}]", order));
	}
}
