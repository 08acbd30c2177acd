/*
 * Checks Util's field-path helpers against sample models 5009 and 5004. getAllFields flattens
 * nested models into dotted paths with dotted labels, and getAllRefFields lists only the reference
 * fields. The requires helpers build a selection from select entries, which Util.filter then
 * applies to a row.
 */
package kd.isc.iscx.platform.core.res.runtime.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Host;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/** Field paths of the sample models d_ship (5009) and d_order_comb (5004). */
class UtilTest {

	@BeforeAll
	static void world() throws Exception {
		Host.loadWorld(Path.of("example/world.json"));
	}

	/**
	 * Each field map becomes "name=label:type", so one string checks all three.
	 */
	private static List<String> paths(List<Map<String, Object>> fields) {
		List<String> list = new ArrayList<>();
		for (Map<String, Object> f : fields) {
			list.add(f.get("field_name") + "=" + f.get("field_label") + ":" + f.get("data_type"));
		}
		return list;
	}

	@Test
	void fieldsAreListedWithTheirPaths() {
		assertEquals(List.of("id=Id:long", "customer.id=Customer.Id:long", "customer.name=Customer.Name:string", "lines.sku=Lines.Sku:string",
				"lines.qty=Lines.Qty:int", "lines.owner.id=Lines.Owner.Id:long", "lines.owner.name=Lines.Owner.Name:string"), paths(Util.getAllFields(5009)));
		// Only the REF fields are listed, each at its own path, and lines.owner is found inside
		// the list entries.
		assertEquals(List.of("customer=Customer:REF", "lines.owner=Lines.Owner:REF"), paths(Util.getAllRefFields(5009)));
		// a combination lists its entry model under the alias and its referenced model as a struct
		assertEquals(List.of("id", "cust_id", "amount", "modify_time", "lines.id", "lines.order_id", "lines.item", "lines.qty", "cust.id", "cust.name",
				"cust.level", "cust.modify_time"), paths(Util.getAllFields(5004)).stream().map(s -> s.substring(0, s.indexOf('='))).toList());
	}

	@Test
	@SuppressWarnings("unchecked")
	void filterKeepsTheSelectedPathsAndNamesAMissingOne() {
		List<Map<String, Object>> select = (List<Map<String, Object>>) Json.toObject(
				"[{\"field_name\": \"id\", \"is_candidate_key\": true}, {\"field_name\": \"lines.sku\"}, {\"field_name\": \"lines.id\", \"is_candidate_key\": true}]");
		Map<String, Object> fields = Util.initRequiresMap(select);
		// Candidate keys are grouped by level: "$" holds the top-level keys and "lines" the keys
		// of the list entries.
		assertEquals(Map.of("$", List.of("id"), "lines", List.of("id")), Util.initJudgeFields(select));
		Map<String, Object> row = (Map<String, Object>) Json.toObject("{\"id\": 1, \"note\": \"x\", \"lines\": [{\"id\": 7, \"sku\": \"a\", \"qty\": 2}, {\"id\": 8, \"sku\": null}]}");
		// filter keeps only the selected paths, so note and qty are dropped, while a null sku
		// stays because its key is present.
		assertEquals(Json.toObject("{\"id\":1,\"lines\":[{\"id\":7,\"sku\":\"a\"},{\"id\":8,\"sku\":null}]}"), Util.filter(row, fields));
		((List<Map<String, Object>>) row.get("lines")).get(1).remove("sku");
		// With the sku key removed from the second line, filter throws, and its message must name
		// the missing path lines.sku.
		IscBizException e = assertThrows(IscBizException.class, () -> Util.filter(row, fields));
		assertTrue(e.getMessage().contains("lines.sku"), e.getMessage());
	}
}
