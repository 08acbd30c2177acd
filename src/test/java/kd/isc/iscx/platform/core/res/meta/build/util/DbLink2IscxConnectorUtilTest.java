/*
 * Loads the sample world, then checks getIscxConnector three ways. It must return the existing
 * connector 11 for database link 1, create a connector for the newly saved link 5090, and return
 * that same connector on a second call.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;

/** A connector per database link, created on first use and reused after. */
class DbLink2IscxConnectorUtilTest {

	@BeforeAll
	static void world() throws Exception {
		Host.loadWorld(Path.of("example/world.json"));
	}

	private static DataSource source(long dbLink) {
		// Wraps the loaded link row, together with its id, as a DataSource.
		return new DataSource(BusinessDataServiceHelper.loadSingle(dbLink, "isc_database_link"), dbLink);
	}

	@Test
	void connectorIsCreatedOncePerLinkAndReused() {
		assertEquals(11L, DbLink2IscxConnectorUtil.getIscxConnector(source(1)).getLong("id"));
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("id", 5090L);
		link.set("number", "d_link");
		link.set("name", "D link");
		link.set("url", "jdbc:h2:mem:d_link");
		SaveServiceHelper.save(new DynamicObject[] { link });
		DynamicObject created = DbLink2IscxConnectorUtil.getIscxConnector(source(5090));
		// The generated number must start with the link number plus an underscore; the actual
		// number is passed as the failure message.
		assertTrue(created.getString("number").startsWith("d_link_"), created.getString("number"));
		assertEquals(5090L, created.getLong("connection_id"));
		assertEquals("isc_database_link", created.getString("type"));
		// Equal ids on the second call show that the connector was reused, not created again.
		assertEquals(created.getLong("id"), DbLink2IscxConnectorUtil.getIscxConnector(source(5090)).getLong("id"));
	}
}
