/*
 * Checks that DataFlowTrigger.queryMaxDataFlowId returns the id of the definition with the highest
 * version under a trigger, and 0 for a trigger that has none.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataFlowTriggerTest {

	@Test
	void maxDataFlowIdIsTheHighestVersion() {
		long trigger = IDService.get().genLongId();
		long[] ids = new long[3];
		// The highest version is saved second, so ids[1] is expected and neither the first nor the
		// last saved id can pass by accident.
		int[] versions = { 1, 3, 2 };
		for (int i = 0; i < 3; i++) {
			DynamicObject define = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_define");
			define.set("data_flow_trigger", trigger);
			define.set("version", versions[i]);
			SaveServiceHelper.save(new DynamicObject[] { define });
			ids[i] = define.getLong("id");
		}
		assertEquals(ids[1], DataFlowTrigger.queryMaxDataFlowId(trigger));
		assertEquals(0, DataFlowTrigger.queryMaxDataFlowId(IDService.get().genLongId()));
	}
}
