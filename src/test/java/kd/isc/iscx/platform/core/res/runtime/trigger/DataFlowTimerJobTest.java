/*
 * Checks that a timer run of a trigger is cancelled with TaskCancelException while a stream of
 * that trigger is in state C, even one last modified an hour ago.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.TaskCancelException;

class DataFlowTimerJobTest {

	@Test
	void createdStreamCancelsTheRunEvenWhenOld() {
		long trigger = IDService.get().genLongId();
		DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		stream.set("data_flow_trigger", trigger);
		stream.set("state", "C");
		// One hour back (3600000 ms) is far outside the 130 s window that applies to running
		// streams, so only the state C branch can match.
		stream.set("modifytime", new Timestamp(System.currentTimeMillis() - 3600000));
		SaveServiceHelper.save(new DynamicObject[] { stream });

		// (state=R AND modifytime>now-130s) OR state=C matches the old created stream
		DataFlowTimerJob job = new DataFlowTimerJob("0 0 * * * ?", 1, trigger, "t", 4102329600000L, 0, 0);
		assertThrows(TaskCancelException.class, job::run);
	}
}
