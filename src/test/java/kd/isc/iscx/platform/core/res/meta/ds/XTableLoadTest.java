/*
 * Loads the sample world, then derives eight load resources from resource 3114, one for each
 * action in ACTIONS and each mode (batch size 1 or 10). All of them write through connector 3501
 * to a new in-memory H2 link 3500, whose setup holds only the world's statements that mention
 * x_order. The flow test runs the world's own flows against their links. The action tests call the
 * derived loads through run and read the stored rows back with lines and rows. Ids are laid out so
 * that single and batch find a load from the action's index alone.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Host;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

/** Master/entry loads of the sample world (flows x_orders, x_orders_batch) and the action rules on an in-memory copy of the target. */
class XTableLoadTest {
	/**
	 * Order matters: an action's index picks the load id both in load() and in single and batch.
	 * For example, _UPDATE is index 2, so single uses 3602 and batch uses 3612.
	 */
	private static final String[] ACTIONS = { "_SAVE", "_INSERT", "_UPDATE", "_DELETE" };

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void load() throws Exception {
		// The world is loaded first so that its links, connectors and resources exist; the JSON is
		// then read a second time only to copy records out of it.
		Host.loadWorld(Path.of("example/world.json"));
		Map<String, Object> world = (Map<String, Object>) Json.toObject(Files.readString(Path.of("example/world.json")));
		List<String> ddl = new ArrayList<>();
		// Only setup statements of link 2 that contain "x_order" are kept, which also matches
		// x_order_line, so link 3500 gets just those tables and whatever rows those statements
		// insert.
		for (Object s : (List<Object>) find(world, "isc_database_link", 2).get("setup_sql")) {
			if (s.toString().contains("x_order")) {
				ddl.add(s.toString());
			}
		}
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
		// closes, so rows written by one call stay visible to later calls and checks.
		Map<String, Object> link = Map.of("id", 3500, "number", "x_rules", "url", "jdbc:h2:mem:x_rules;DB_CLOSE_DELAY=-1", "setup_sql", ddl);
		List<Object> loads = new ArrayList<>();
		for (int i = 0; i < ACTIONS.length; i++) {
			for (int batch = 0; batch < 2; batch++) {
				// Both the record and its details map are copied, so setting action and batch size
				// leaves resource 3114 in the parsed world, and the other derived loads,
				// unchanged.
				Map<String, Object> res = new HashMap<>(find(world, "iscx_resource", 3114));
				Map<String, Object> details = new HashMap<>((Map<String, Object>) res.get("details"));
				details.put("data_action", ACTIONS[i]);
				details.put("batch_size", batch == 0 ? 1 : 10);
				res.put("details", details);
				// Ids run 3600-3603 for batch size 1 and 3610-3613 for batch size 10; e.g. _DELETE
				// in batch mode gets 3600 + 10 + 3 = 3613.
				res.put("id", 3600 + 10 * batch + i);
				loads.add(res);
			}
		}
		// The records go through a temporary file because Host.loadWorld takes a path; the file is
		// deleted once it is loaded.
		Path frag = Files.createTempFile("x_rules", ".json");
		Files.writeString(frag, Json.toString(Map.of("isc_database_link", List.of(link), "iscx_connector",
				List.of(Map.of("id", 3501, "number", "x_rules", "type", "isc_database_link", "connection", 3500)), "iscx_resource", loads)));
		Host.loadWorld(frag);
		Files.delete(frag);
	}

	/**
	 * Returns the record with the given id from the named entity list; a missing record fails the
	 * setup with an AssertionError naming entity and id.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> find(Map<String, Object> world, String entity, long id) {
		for (Map<String, Object> r : (List<Map<String, Object>>) world.get(entity)) {
			// Ids are compared as long through Number, so a parsed Integer or Long both match.
			if (((Number) r.get("id")).longValue() == id) {
				return r;
			}
		}
		throw new AssertionError(entity + " " + id);
	}

	@Test
	void flowsSaveMastersWithEntriesInSingleAndBatchMode() {
		// stored SO-1 has a stale customer, a stale line 2 and a line 9 the source no longer has; SO-2 is new
		List<Object> expected = Arrays.asList("SO-1|Acme|1|bolt|10", "SO-1|Acme|2|nut|20", "SO-2|Bolt Ltd|1|washer|5");
		// Each pair is a flow number and the link whose database that flow writes; the single-mode
		// and batch flows must leave the same lines.
		for (String[] flow : new String[][] { { "x_orders", "2" }, { "x_orders_batch", "3001" } }) {
			Map<String, Object> state = DataFlowHelper.getState(DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber(flow[0])));
			assertEquals("S", state.get("state"), flow[0]);
			// Success counts orders, SO-1 and SO-2, not lines.
			assertEquals(2, ((Number) state.get("success")).intValue());
			assertEquals(expected, lines(Long.parseLong(flow[1]), "SO-%"));
			// SO-1 keeps its stored id 1001, so the flow updated that master instead of inserting
			// a new one.
			assertEquals("[1001]", rows(Long.parseLong(flow[1]), "SELECT id FROM x_order WHERE code = 'SO-1'").toString());
		}
	}

	@Test
	void actionsAreJudgedByCandidateKeys() {
		// SO-1 already exists in link 3500, so _INSERT reports NOP and leaves its stored lines
		// alone, as the SO-1 check below confirms.
		assertEquals("NOP", single("_INSERT", order("SO-1", "x", line(5, "y"))).get("type"));
		assertEquals("INSERT", single("_INSERT", order("SO-7", "Seven", line(1, "a"), line(2, "b"))).get("type"));
		// _UPDATE of an order that is not stored reports NOP and inserts nothing.
		assertEquals("NOP", single("_UPDATE", order("SO-8", "Eight")).get("type"));
		assertEquals(Collections.emptyList(), lines(3500, "SO-8"));
		assertEquals("UPDATE", single("_UPDATE", order("SO-7", "Seven B", line(2, "b2"), line(3, "c"))).get("type"));
		assertEquals(Arrays.asList("SO-7|Seven B|2|b2|2", "SO-7|Seven B|3|c|3"), lines(3500, "SO-7"));
		assertEquals("DELETE", single("_DELETE", order("SO-7", "")).get("type"));
		// A second _DELETE finds no SO-7 and reports NOP; the first delete also removed its lines.
		assertEquals("NOP", single("_DELETE", order("SO-7", "")).get("type"));
		assertEquals(Collections.emptyList(), lines(3500, "SO-7"));
		assertEquals(Arrays.asList("SO-1|old customer|2|old nut|1", "SO-1|old customer|9|dropped line|1"), lines(3500, "SO-1"));

		// Batch loads give one type per input order, in input order: SO-1 is stored, so NOP, and
		// SO-6 is new, so INSERT.
		assertEquals("[NOP, INSERT]", batch("_INSERT", order("SO-1", "x"), order("SO-6", "Six", line(1, "a"), line(2, "b"))));
		// SO-5 was never stored, so updating it in the same batch is NOP while SO-6 is updated.
		assertEquals("[UPDATE, NOP]", batch("_UPDATE", order("SO-6", "Six B", line(2, "b2"), line(4, "d")), order("SO-5", "Five")));
		assertEquals(Arrays.asList("SO-6|Six B|2|b2|2", "SO-6|Six B|4|d|4"), lines(3500, "SO-6"));
		assertEquals("[DELETE, NOP]", batch("_DELETE", order("SO-6", ""), order("SO-5", "")));
		assertEquals(Collections.emptyList(), lines(3500, "SO-6"));
		assertEquals(Collections.emptyList(), lines(3500, "SO-5"));
	}

	@Test
	void duplicateStoredKeyIsRejected() {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(3500)) {
			// Two stored masters with the same code make the candidate key match more than one
			// row.
			DbUtil.executeUpdate(cn, "INSERT INTO x_order (code, customer, amount) VALUES ('SO-D', 'a', 1), ('SO-D', 'b', 2)",
					Collections.emptyList(), Collections.emptyList());
		}
		// In single mode the ambiguity comes back as an output with a message and no type; in
		// batch mode it throws IscBizException instead.
		Map<String, Object> out = single("_SAVE", order("SO-D", "c"));
		assertNull(out.get("type"));
		assertNotNull(out.get("message"));
		assertThrows(IscBizException.class, () -> batch("_SAVE", order("SO-D", "c")));
		// Neither run changed the two stored rows.
		assertEquals("[a, b]", rows(3500, "SELECT customer FROM x_order WHERE code = 'SO-D' ORDER BY 1").toString());
	}

	/**
	 * Builds a master row with amount 1 and a mutable list of lines under "lines"; the
	 * LinkedHashMap keeps the field order.
	 */
	private static Map<String, Object> order(String code, String customer, Map<String, Object>... lines) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("customer", customer);
		m.put("amount", 1);
		m.put("lines", new ArrayList<>(Arrays.asList(lines)));
		return m;
	}

	/**
	 * order_id is left null, and lines joins on order_id = o.id, so a line only shows up once the
	 * load has set it; qty equals the line number, which is why expected strings end in it.
	 */
	private static Map<String, Object> line(int no, String item) {
		Map<String, Object> m = new HashMap<>();
		m.put("order_id", null);
		m.put("line_no", no);
		m.put("item", item);
		m.put("qty", no);
		return m;
	}

	/**
	 * Runs the single-mode load, 3600 plus the action index, with one order and returns its output
	 * map.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> single(String action, Map<String, Object> order) {
		return (Map<String, Object>) run(3600 + Arrays.asList(ACTIONS).indexOf(action), order);
	}

	/**
	 * Runs the batch-mode load, 3610 plus the action index, and returns the output types as a list
	 * string such as "[NOP, INSERT]"; a missing type appears as "null".
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	private static String batch(String action, Map<String, Object>... orders) {
		List<String> types = new ArrayList<>();
		for (Map<String, Object> out : (List<Map<String, Object>>) run(3610 + Arrays.asList(ACTIONS).indexOf(action), Arrays.asList(orders))) {
			types.add(String.valueOf(out.get("type")));
		}
		return types.toString();
	}

	/**
	 * Binds connector 3501 under $tar, so every run writes to link 3500.
	 */
	private static Object run(long load, Object input) {
		return ((XTableLoad) ResourceUtil.getResource(load)).test(input, Collections.singletonMap("$tar", Connector.get(3501)));
	}

	/**
	 * Gives one "code|customer|line_no|item|qty" string per line, ordered by code and line number;
	 * code is a LIKE pattern, so "SO-%" matches every order, and masters without lines drop out of
	 * the inner join.
	 */
	private static List<Object> lines(long link, String code) {
		return rows(link, "SELECT CONCAT_WS('|', o.code, o.customer, l.line_no, l.item, l.qty) FROM x_order o JOIN x_order_line l ON l.order_id = o.id"
				+ " WHERE o.code LIKE ? ORDER BY o.code, l.line_no", code);
	}

	/**
	 * Collects the first column of each row; every parameter is given the type VARCHAR.
	 */
	private static List<Object> rows(long link, String sql, Object... params) {
		List<Object> list = new ArrayList<>();
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			for (DataRow r : DbUtil.executeList(cn, sql, Arrays.asList(params), Collections.nCopies(params.length, Types.VARCHAR))) {
				list.add(r.getValue(0));
			}
		}
		return list;
	}
}
