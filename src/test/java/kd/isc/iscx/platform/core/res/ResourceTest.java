/*
 * Saves iscx_resource rows of a given type and checks three things about ResourceUtil.getResource:
 * it turns a row into the class registered for its type, it returns the same instance on a
 * repeated lookup, and it rejects an unregistered type with IscBizException.
 */
package kd.isc.iscx.platform.core.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;

class ResourceTest {

	private static long save(String type, String details) {
		// The number and name derive from the type and the scope is always erp; the id is read
		// back from the row after the save.
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
		row.set("number", "r_" + type);
		row.set("name", "R " + type);
		row.set("type", type);
		row.set("scope", "erp");
		row.set("details", details);
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row.getLong("id");
	}

	@Test
	void rowParsesThroughItsRegisteredType() {
		long id = save("DataTable", "{\"table_name\":\"t_order\",\"fields\":[{\"field\":\"id\",\"label\":\"ID\",\"data_type\":\"long\",\"is_primary_key\":true}]}");
		Resource res = ResourceUtil.getResource(id);
		assertTrue(res instanceof DataTable);
		assertEquals("t_order", ((DataTable) res).getTableName());
		assertEquals("DataTable", res.getResourceType().getNumber());
		assertEquals("erp", res.getScopeName());
		// A second lookup of the same id must return the identical object, not just an equal one.
		assertSame(res, ResourceUtil.getResource(id));
	}

	@Test
	void unknownTypeIsRejected() {
		long id = save("NoSuchKind", "{}");
		assertThrows(IscBizException.class, () -> ResourceUtil.getResource(id));
	}
}
