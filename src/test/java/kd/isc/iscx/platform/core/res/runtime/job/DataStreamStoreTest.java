/*
 * Saves a created stream (state C) through the ORM, marks it running with
 * DataStreamState.setRunning and reads it back through the ORM, so both paths must use the same
 * row and columns.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataStreamStoreTest {

	@Test
	void rawSqlAndOrmShareTheStreamRow() {
		DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		stream.set("state", "C");
		SaveServiceHelper.save(new DynamicObject[] { stream });
		long id = stream.getLong("id");

		// SQL on t_iscx_datax_stream through TX, read back through the ORM
		assertTrue(DataStreamState.setRunning(id));
		DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
		assertEquals("R", info.getString("state"));
		assertEquals(1, info.getInt("execute_count"));
		// a stream running and refreshed within 15 s is not taken again
		assertFalse(DataStreamState.setRunning(id));
	}
}
