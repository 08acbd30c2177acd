/*
 * Starts a loopback HTTP server that answers a body {codes: [...]} with one rate per code,
 * numbered from 1 in request order. It then repoints link 3010 at that server, runs flow x_rates,
 * and checks the rates written into table x_rate of link 2. The server is stopped in finally
 * whatever the outcome. A second test shows FunctionUtil.appendDepends refusing a dependency that
 * has no alias.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import example.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

class FunctionUtilTest {

	/** Flow x_rates: its script query calls the web API x_rates by the alias "rates"; the link points at a loopback server started here. */
	@Test
	@SuppressWarnings("unchecked")
	void scriptCallsWebApiByAlias() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// link URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/rates", ex -> {
			List<Object> codes = (List<Object>) ((Map<String, Object>) Json.toObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).get("codes");
			List<Map<String, Object>> rates = new ArrayList<>();
			// The n-th code in the request gets rate n, so the expected EUR 2 and USD 1 mean the
			// flow asks for USD first.
			for (Object code : codes) {
				Map<String, Object> rate = new LinkedHashMap<>();
				rate.put("code", code);
				rate.put("rate", rates.size() + 1);
				rate.put("as_of", "2024-05-01 00:00:00");
				rates.add(rate);
			}
			byte[] reply = Json.toString(Collections.singletonMap("rates", rates)).getBytes(StandardCharsets.UTF_8);
			// The response length is the exact byte count of the reply, so the client reads a
			// fixed-length body.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			Host.loadWorld(Path.of("example/world.json"));
			DynamicObject link = BusinessDataServiceHelper.loadSingle(3010L, "isc_database_link");
			// The URL is changed after loading and then saved, so the flow resolves the link to
			// this server's port.
			link.set("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
			SaveServiceHelper.save(new DynamicObject[] { link });
			try (ConnectionWrapper cn = ConnectionManager.getConnection(2)) {
				// x_rate is emptied first, so the check below sees only this run's rows.
				DbUtil.executeUpdate(cn, "DELETE FROM x_rate", Collections.emptyList(), Collections.emptyList());
			}
			long stream = DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber("x_rates"));
			assertEquals("S", DataFlowHelper.getState(stream).get("state"));
			List<Object> rows = new ArrayList<>();
			try (ConnectionWrapper cn = ConnectionManager.getConnection(2)) {
				for (DataRow r : DbUtil.executeList(cn, "SELECT CONCAT_WS('|', code, rate) FROM x_rate ORDER BY code", Collections.emptyList(),
						Collections.emptyList())) {
					rows.add(r.getValue(0));
				}
			}
			// Rates come back stored with four decimals, e.g. rate 1 as "1.0000".
			assertEquals(List.of("EUR|2.0000", "USD|1.0000"), rows);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void dependencyWithoutAliasIsRejected() {
		// A depends entry holding only an id, with no alias, is refused with IscBizException.
		Map<String, Object> details = Collections.singletonMap("depends", List.of(Collections.singletonMap("id", 3020)));
		assertThrows(IscBizException.class, () -> FunctionUtil.appendDepends(new HashMap<>(), details));
	}
}
