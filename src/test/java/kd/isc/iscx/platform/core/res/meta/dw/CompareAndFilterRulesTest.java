/*
 * Loads the sample world and checks compare resource 2060 against target connector 12 and filter
 * resource 2055, plus definitions parsed on the fly through ResourceType under ids not in the
 * world. compare runs DataCompare.test on one row with $tar bound to connector 12 and returns the
 * output map. The tests read compare_state, diff_fields and the StopOnIgnored.IGNORED flag from
 * that map.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;

/** The rules under the compare and filter nodes of the sample world (n_cmp_products, n_products in the target). */
class CompareAndFilterRulesTest {

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String s) {
		return (Map<String, Object>) Json.toObject(s);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> compare(String row) throws Exception {
		// Parses the JSON row and runs compare resource 2060 on it.
		return (Map<String, Object>) ((DataCompare) ResourceUtil.getResource(2060)).test(json(row), Map.of("$tar", Connector.get(12)));
	}

	@Test
	void diffLimitsAndAbortFiberWhen() throws Exception {
		// target row 3 is ('c', 35.00): a numeric limit of 1, and a case-insensitive name predicate
		Map<String, Object> out = compare("{\"id\": 3, \"name\": \"C\", \"price\": 34.5}");
		assertEquals("same", out.get("compare_state"));
		assertEquals(Boolean.TRUE, out.get(StopOnIgnored.IGNORED));
		// 33.9 is 1.1 off, beyond the limit, and "x" differs from "c", so both fields are listed
		// comma-joined and the row is not flagged.
		out = compare("{\"id\": 3, \"name\": \"x\", \"price\": 33.9}");
		assertEquals("diff", out.get("compare_state"));
		assertEquals("name,price", out.get("diff_fields"));
		assertNull(out.get(StopOnIgnored.IGNORED));
		// Id 9 has no target row, so the state is new.
		assertEquals("new", compare("{\"id\": 9, \"name\": \"z\", \"price\": 1}").get("compare_state"));

		// abort_fiber_when lists states joined by "+"; "ew" does not match, so states are matched
		// whole, not as substrings of "new".
		DataCompare comp = (DataCompare) ResourceType.get("DataCompare").parse(2901, "n_cmp_rule", "rule", json(
				"{\"input\": {\"id\": 2013}, \"output\": {\"id\": 2014}, \"fields\": [{\"field_name\": \"id\"}], \"abort_fiber_when\": \"new+diff\"}"));
		assertTrue(comp.shouldStopFiber("new"));
		assertTrue(comp.shouldStopFiber("diff"));
		assertFalse(comp.shouldStopFiber("same"));
		assertFalse(comp.shouldStopFiber("ew"));
		// A diff_limit of "$src + 1" is rejected with IllegalArgumentException at parse time,
		// before any row is compared.
		assertThrows(IllegalArgumentException.class, () -> ResourceType.get("DataCompare").parse(2902, "n_cmp_bad", "bad", json(
				"{\"input\": {\"id\": 2013}, \"output\": {\"id\": 2014}, \"fields\": [{\"field_name\": \"price\", \"diff_limit\": \"$src + 1\"}]}")));
	}

	@Test
	void filterScriptMustGiveABoolean() {
		// The script returns the region string, not a boolean; both the single and the batch
		// filter parse it, and only running them fails.
		String details = "{\"input\": {\"id\": 2002}, \"batch_size\": 2, \"script_tag\": \"$data.region\"}";
		DataFilter single = (DataFilter) ResourceType.get("DataFilter").parse(2903, "n_filter_bad", "bad", json(details));
		DataFilter batch = (DataFilter) ResourceType.get("DataFilterX").parse(2904, "n_filter_bad_x", "bad", json(details));
		Map<String, Object> row = json("{\"id\": 1, \"region\": \"E\"}");
		assertTrue(assertThrows(IscBizException.class, () -> single.test(row, Map.of())).getMessage().contains("true/false"));
		assertThrows(IscBizException.class, () -> batch.test(List.of(row), Map.of()));

		DataFilter ok = (DataFilter) ResourceUtil.getResource(2055);
		// Filter 2055 flags the row with amount 50 as ignored and lets the row with amount 120
		// through.
		assertEquals(Boolean.TRUE, ((Map<?, ?>) ok.test(json("{\"id\": 4, \"amount\": 50}"), Map.of())).get(StopOnIgnored.IGNORED));
		assertNull(((Map<?, ?>) ok.test(json("{\"id\": 1, \"amount\": 120}"), Map.of())).get(StopOnIgnored.IGNORED));
	}
}
