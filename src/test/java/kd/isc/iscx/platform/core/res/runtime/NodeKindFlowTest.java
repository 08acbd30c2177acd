/*
 * Runs the sample world's n_* flows through DataFlowHelper.executeDataFlow, then checks the
 * stream's state counters and the rows each flow wrote into target tables on connector 12. Each
 * test first empties its table with clear so rows of earlier runs don't mix in. It then runs one
 * or more flows through run, which asserts state, total and success together, and reads the result
 * back with tar. The node kinds covered are readers, mappings, filters, compare, aggregation, and
 * conditional or parallel edges.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** Each node kind of the sample world (n_* flows) inside a running manual flow. */
class NodeKindFlowTest {

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	/**
	 * State, total and success are joined into one string, so a failure shows all three at once,
	 * with the trigger number as the message; the stream id is returned for further checks.
	 */
	private static long run(String trigger, String state, int total, int success) {
		long stream = DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber(trigger));
		Map<String, Object> s = DataFlowHelper.getState(stream);
		assertEquals(state + "/" + total + "/" + success, s.get("state") + "/" + D.i(s.get("total")) + "/" + D.i(s.get("success")), trigger);
		return stream;
	}

	/** The rows of a target query with text params, each as its values joined by '|'. */
	private static List<String> tar(String sql, Object... params) {
		try (ConnectionWrapper cn = Connector.get(12).getConnection()) {
			List<String> rows = new ArrayList<>();
			// Every param is bound as VARCHAR, and each row's values are joined in the order the
			// row map yields them.
			for (Map<String, Object> row : DbUtil.executeList(cn, sql, Arrays.asList(params), Collections.nCopies(params.length, Types.VARCHAR))) {
				List<String> values = new ArrayList<>();
				// String.valueOf prints a null column as "null", which the expected rows rely on.
				row.values().forEach(v -> values.add(String.valueOf(v)));
				rows.add(String.join("|", values));
			}
			return rows;
		}
	}

	private static void clear(String table) {
		try (ConnectionWrapper cn = Connector.get(12).getConnection()) {
			// The table name is spliced into the statement, so it must be a plain name and not a
			// value.
			DbUtil.executeUpdate(cn, "delete from " + table, Collections.emptyList(), Collections.emptyList());
		}
	}

	@Test
	void scriptQueryEntriesAndReferReadersFillTheCombination() {
		clear("n_t_read");
		run("n_read1", "S", 4, 4);
		run("n_read2", "S", 4, 4);
		// Both reader flows must give the same four rows, including customer 4 with no lines, a
		// line_count of 0 and an empty items column.
		for (String flow : new String[] { "R1", "R2" }) {
			assertEquals(List.of("1|Ann|2|pen+ink", "2|Bob|1|pad", "3|Ann|3|pen+box+ink", "4|Cid|0|"),
					tar("select id, customer_name, line_count, items from n_t_read where flow = ? order by id", flow));
		}
	}

	@Test
	void dataReaderWithScriptMappingAndBatchScriptMapping() {
		clear("n_t_map");
		run("n_map1", "S", 4, 4);
		run("n_map2", "S", 4, 4);
		// M1 rows come from the single-row script mapping and M2 rows from the batch one, which
		// writes 50 and 80 where the single mapping writes 5 and 8.
		assertEquals(List.of("M1|1|2|5|n_map1", "M1|3|3|8|n_map1", "M2|1|2|50|n_map2 batch", "M2|3|3|80|n_map2 batch"),
				tar("select * from n_t_map where order_id in (1, 3) order by flow, order_id"));
	}

	@Test
	void falseFiltersOmitTheRowInSingleAndBatchMode() {
		clear("n_t_filter");
		// Four rows in and two written: the other two are counted under the state key "ommitted".
		long stream = run("n_filter", "S", 4, 2);
		assertEquals(2, D.i(DataFlowHelper.getState(stream).get("ommitted")));
		assertEquals(List.of("1|E|120.50", "3|E|300.00"), tar("select * from n_t_filter order by id"));
	}

	@Test
	void compareTellsNewSameAndDiffWithinLimitsAndStopsTheListedStates() {
		clear("n_t_cmp");
		// n_cmp1 reports 2 of 4: only its diff and new rows are written. n_cmp2 writes all four,
		// including the two same rows.
		run("n_cmp1", "S", 4, 2);
		run("n_cmp2", "S", 4, 4);
		assertEquals(List.of("cmp1|3|diff|price|35.00", "cmp1|4|new|null|null", "cmp2|1|same|null|10.00", "cmp2|2|same|null|20.50",
				"cmp2|3|diff|price|35.00", "cmp2|4|new|null|null"), tar("select * from n_t_cmp order by flow, id"));
	}

	@Test
	void localGlobalAndEmptyAggregationsAndTheOrderCheck() {
		clear("n_t_aggr");
		run("n_aggr_local", "S", 9, 9);
		run("n_aggr_global", "S", 7, 7);
		run("n_aggr_empty", "S", 1, 1);
		// its work area of 1 is raised to hold the aggregation, the flow's one terminal node
		assertEquals(4, DataFlowDefine.get(DataFlowTrigger.get(DataFlowHelper.getIdByNumber("n_aggr_empty")).getDataFlowId()).getWorkAreaSize());
		assertEquals(List.of("n_aggr_empty|(none)|0|null|null|null|null", "n_aggr_global|E|2|420.50|null|null|1,3",
				"n_aggr_global|N|1|50.00|null|null|4", "n_aggr_global|W|1|80.00|null|null|2", "n_aggr_local|1|2|5.00|2.5|pen,ink|null",
				"n_aggr_local|2|1|1.00|1.0|pad|null", "n_aggr_local|3|3|8.00|2.6666666666666665|pen,box,ink|null"),
				tar("select * from n_t_aggr order by kind, grp"));

		// The unsorted flow ends in state P with 3 of its 7 rows succeeded, and the first log row
		// of the stream must carry the order-check error.
		long stream = run("n_aggr_unsorted", "P", 7, 3);
		DynamicObject log = QueryServiceHelper.query("iscx_data_stream_log", "error", new QFilter[] { new QFilter("data_stream", "=", stream) }, null, 0).get(0);
		assertTrue(log.getString("error").contains("没有按分组字段顺序排序"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void conditionalErrorAndParallelEdgesJoinOncePerRow() {
		clear("n_t_edge");
		long stream = run("n_edges", "S", 4, 4);
		assertEquals(List.of("1|120.50|high|2", "2|80.00|low|1", "3|300.00|high|3", "4|50.00|error|0"), tar("select * from n_t_edge order by id"));
		// The stream's context_tag JSON holds a counter list with one entry per node id, each with
		// its completed count.
		Map<String, Object> ctx = (Map<String, Object>) Json.toObject(BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream", "context_tag").getString("context_tag"));
		StringBuilder completed = new StringBuilder();
		for (Map<String, Object> c : (List<Map<String, Object>>) ctx.get("counter")) {
			if (List.of("5", "6", "7", "8", "10").contains(c.get("id"))) {
				completed.append(c.get("id")).append('=').append(D.i(c.get("completed"))).append(' ');
			}
		}
		// Sorted as text, so "10=4" comes first. Nodes 5 and 10 complete once for each of the 4
		// rows, while 6, 7 and 8 split them 2, 1 and 1, matching the high, low and error rows in
		// n_t_edge.
		assertEquals(List.of("10=4", "5=4", "6=2", "7=1", "8=1"), List.of(completed.toString().trim().split(" ")).stream().sorted().toList());
	}
}
