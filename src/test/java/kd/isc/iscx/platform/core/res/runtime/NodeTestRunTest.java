/*
 * Runs the test entry of single resources of the sample world on JSON inputs, without starting a
 * flow, and checks the JSON text of the result. A function gets the input alone. Any other
 * resource is treated as a DataHandler and gets $src bound to connector 11 and $tar to connector
 * 12. MockTestUtil is checked for the sample input it builds from a model's fields and for the
 * argument array it builds for a function.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import example.Host;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

/** Test runs of the sample world's d_* resources (ids 5000-5999) on the example/test-*.json inputs. */
class NodeTestRunTest {
	@BeforeAll
	static void world() throws Exception {
		Host.loadWorld(Path.of("example/world.json"));
	}

	private static Object run(long id, Object input) throws Exception {
		Resource res = ResourceUtil.getResource(id);
		// A resource that is neither a function nor a DataHandler fails here with
		// ClassCastException.
		return res instanceof AbstractFunction ? ((AbstractFunction) res).test(input) : ((DataHandler) res).test(input, Map.of("$src", Connector.get(11), "$tar", Connector.get(12)));
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"5010;query;\"totalCount\":2,.*\"name\":\"Bob\".*\"name\":\"Cid\"",
			"5011;reader;\\{\"id\":2,\"name\":\"Bob\"",
			"5012;order;\"lines\":\\[\\{\"id\":1001,.*\"item\":\"ink\"",
			"5013;orders;\"id\":102,.*\"item\":\"pad\"",
			"5014;order;\"cust\":\\{\"id\":1,\"name\":\"Ann\"",
			"5015;orders;\"id\":102,\"cust_id\":2,\"cust\":\\{\"id\":2,\"name\":\"Bob\"",
			"5016;card;(?=.*\"id\":9\\b)(?=.*\"type\":\"(INSERT|UPDATE)\")",
			"5017;cards;\"id\":10,\"type\":\"(INSERT|UPDATE)\"",
			"5021;custs;\\[\\{\"id\":1,\"name\":\"Ann\",\"level\":2,\"\\$ignored\":true\\},\\{\"id\":2,\"name\":\"Bob\",\"level\":5\\}",
			"5022;cust;\\{\"id\":1,\"title\":\"Ann \\(2\\)\"\\}",
			"5023;cust;\\{\"id\":1,\"title\":\"Ann\"\\}",
			"5030;tax;14.00" })
	void testRunGivesTheNodeResult(long id, String input, String expected) throws Exception {
		Object result = run(id, Json.toObject(Files.readString(Path.of("example/test-" + input + ".json"))));
		String json = Json.toString(result);
		// (?s) lets .* cross line breaks, and the leading and trailing .* let the pattern match
		// anywhere in the text; the JSON is the failure message.
		assertTrue(json.matches("(?s).*" + expected + ".*"), json);
	}

	@Test
	void sampleInputOfAModelFillsListsAndReferences() throws Exception {
		Map<String, Object> sample = MockTestUtil.getInputParams(((AbstractDataModel) ResourceUtil.getResource(5009)).getDataType().getFields());
		// The sample puts 0 for numbers and "" for strings, nests a referenced model as an object
		// and gives a list one sample element.
		assertEquals("{\"id\":0,\"customer\":{\"id\":0,\"name\":\"\"},\"lines\":[{\"sku\":\"\",\"qty\":0,\"owner\":{\"id\":0,\"name\":\"\"}}]}", Json.toString(sample));
		Map<String, Object> cust = MockTestUtil.getInputParams(((AbstractDataModel) ResourceUtil.getResource(5001)).getDataType().getFields());
		// Run on the sample customer, mapping 5022 builds the title from the empty name and the 0,
		// giving " (0)".
		assertEquals("{\"id\":0,\"title\":\" (0)\"}", Json.toString(run(5022, cust)));
	}

	@Test
	void missingFunctionInputKeepsTheArgumentPositions() {
		Object[] args = MockTestUtil.getFuncInputsForMap((AbstractFunction) ResourceUtil.getResource(5030), Map.of("rate", 7));
		// Only rate is given: the missing first argument stays null in its slot, so rate keeps
		// position 1 instead of sliding to 0.
		assertEquals("[null, 7]", Arrays.toString(args));
	}
}
