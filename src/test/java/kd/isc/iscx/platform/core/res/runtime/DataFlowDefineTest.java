/*
 * Loads a reduced world holding only records with ids up to 12 or from 1000 to 1999. It then
 * builds the DataFlowDefine of j1_* triggers. One valid definition is checked for flow shape,
 * trigger, connectors, parameter values and retry intervals. Each broken one must fail with an
 * exact message. define goes from trigger number to trigger id, from there to the trigger's data
 * flow id, and then to the definition.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import example.Host;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.trigger.ManualEventTrigger;

/** Loading the flow definitions of the sample world's j1_* triggers (ids 1000-1999). */
class DataFlowDefineTest {

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void loadFlowCheckWorld() throws Exception {
		// the links, connectors and user of the sample world (ids up to 12) and the j1_* records
		Map<String, Object> world = (Map<String, Object>) Json.toObject(Files.readString(Path.of("example/world.json")));
		Map<String, Object> part = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : world.entrySet()) {
			List<Object> keep = new ArrayList<>();
			for (Object r : (List<Object>) e.getValue()) {
				long id = D.l(((Map<String, Object>) r).get("id"));
				// && binds tighter than ||, so this keeps ids up to 12 and 1000-1999; e.g. 5 and
				// 1500 are kept, 13 and 2000 dropped.
				if (id <= 12 || id >= 1000 && id < 2000) {
					keep.add(r);
				}
			}
			part.put(e.getKey(), keep);
		}
		// Written to a temporary file because Host.loadWorld reads from a path.
		Path file = Files.createTempFile("j1", ".json");
		Files.writeString(file, Json.toString(part));
		Host.loadWorld(file);
	}

	private static DataFlowDefine define(String trigger) {
		return DataFlowDefine.get(DataFlowTrigger.get(DataFlowHelper.getIdByNumber(trigger)).getDataFlowId());
	}

	@Test
	void publishedDefinitionBecomesAFiberFlow() {
		DataFlowDefine def = define("j1_ok");
		Flow flow = def.getFiberFlow();
		// The root of the fiber flow holds six child nodes.
		assertEquals(6, flow.getRoot().getChildren().size());
		assertTrue(flow.getNode("1").isMultiChoice());
		assertTrue(flow.getNode("5").isSmartMerge());
		assertTrue(def.getTrigger() instanceof ManualEventTrigger);
		// Connectors are keyed by alias, in the order src, tar.
		assertEquals(Arrays.asList("src", "tar"), new ArrayList<>(def.getConnectors().keySet()));
		Map<String, Object> params = def.evalParamValues();
		assertEquals(10, params.get("min_amount"));
		assertEquals("fixed", params.get("note"));
		// getRetryInterval is indexed by retry attempt, 0 to 3.
		assertEquals(Arrays.asList(1, 5, 30, 21), Arrays.asList(def.getRetryInterval(0), def.getRetryInterval(1), def.getRetryInterval(2), def.getRetryInterval(3)));
	}

	/**
	 * Each case is a trigger number and the exact message; '|' is the delimiter because the
	 * messages contain commas.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"j1_cycle|数据流图中存在环，不可启用。",
			"j1_batch_mode|节点“Batch(2)”没有启用批处理模式，但它的 application 继承了 AbstractBatchApplication。",
			"j1_batch_order|节点“Batch A(2)”与节点“Batch B(3)”之间的执行顺序不确定，请在二者之间添加连线确定执行的先后顺序。",
			"j1_event|数据流开始节点的事件模型与启动方案的事件模型不一致。",
			"j1_line_type|Illegal transition type 'JumpTransition'.",
			"j1_alias|数据流定义没有指定别名为“erp”的连接器。",
			"j1_failed_notice|失败时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“Flow check params(j1_params)”的通知发送。",
			"j1_success_notice|完成时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“Flow check params(j1_params)”的通知发送。" })
	void brokenDefinitionIsRejectedWithItsMessage(String trigger, String message) {
		// Any RuntimeException passes, as long as its message matches exactly.
		assertEquals(message, assertThrows(RuntimeException.class, () -> define(trigger)).getMessage());
	}
}
