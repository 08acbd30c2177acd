/*
 * Loads the sample world and drives DataFlowEventStarterImpl for trigger t_api_trigger. A batch of
 * twelve posted records is split into jobs that run on JobEngine, and a single record is turned
 * into a data stream that is executed directly. tar runs SQL on target connector 12: it returns a
 * scalar for statements beginning with lowercase "select" and an update count otherwise. Both
 * tests check the rows this leaves in t_api_order.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** The API trigger t_api_trigger of the sample world (work area 10) loads posted records into t_api_order. */
class DataFlowEventStarterImplTest {
	private final DataFlowEventStarterImpl starter = new DataFlowEventStarterImpl();

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	/**
	 * Only a lowercase "select" prefix is treated as a query; any other text is run as an update.
	 */
	static Object tar(String sql) {
		try (ConnectionWrapper cn = Connector.get(12).getConnection()) {
			if (sql.startsWith("select")) {
				return DbUtil.executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
			}
			return DbUtil.executeUpdate(cn, sql, Collections.emptyList(), Collections.emptyList());
		}
	}

	static Map<String, Object> order(long id, String name, double amount) {
		Map<String, Object> m = new HashMap<>();
		m.put("id", id);
		m.put("name", name);
		m.put("amount", amount);
		return m;
	}

	@Test
	void recordsAreSplitIntoJobsOfHalfTheWorkAreaAndEachJobLoadsItsStream() {
		// Rows are cleared first, so the count below covers only this run.
		tar("delete from t_api_order");
		long trigger = DataFlowHelper.getIdByNumber("t_api_trigger");
		List<Map<String, Object>> records = new ArrayList<>();
		for (int i = 1; i <= 12; i++) {
			// Ids 4101-4112, with amount equal to i.
			records.add(order(4100 + i, "n" + i, i));
		}
		// Only streams with a larger id than this one are queried below, which separates this
		// run's streams from earlier ones.
		long firstId = IDService.get().genLongId();
		// Twelve records give three jobs.
		assertEquals(3, starter.start(trigger, records).length);
		// Waits up to 10 for the submitted jobs before streams and rows are read.
		JobEngine.await(10);
		List<String> split = new ArrayList<>();
		for (DynamicObject s : QueryServiceHelper.query("iscx_data_stream", "id,state,params_tag",
				new QFilter[] { new QFilter("data_flow_trigger", "=", trigger).and("id", ">", firstId) }, "id", 0)) {
			// Each stream is shown as the number of records in its params_tag followed by its
			// state, e.g. "5S".
			split.add(((List<?>) Json.toObject(s.getString("params_tag"))).size() + s.getString("state"));
		}
		// With work area 10, half is 5, so twelve records split into 5, 5 and 2, ordered by id.
		assertEquals(List.of("5S", "5S", "2S"), split);
		assertEquals(12, D.i(tar("select count(*) from t_api_order where id between 4101 and 4112")));
	}

	@Test
	void oneRecordRunsAsAStreamOfItsOwnAndTheParamsListTheModelFields() {
		long trigger = DataFlowHelper.getIdByNumber("t_api_trigger");
		assertEquals(4071, starter.getDataFlowDefineId(trigger));
		List<String> fields = new ArrayList<>();
		for (IscApiParam.Field f : starter.getParam(trigger).getFields()) {
			fields.add(f.getName() + ":" + f.getDataType());
		}
		assertEquals(List.of("id:long", "name:string", "amount:decimal"), fields);

		// A created stream starts in state C and only reaches S through executeDataStream, whose
		// map reports state, total and success.
		DynamicObject info = starter.createDataStream(trigger, order(4120, "solo", 9.5));
		assertEquals("C", starter.getDataFlowState(info).get("state"));
		Map<String, Object> state = starter.executeDataStream(info);
		assertEquals("S/1/1", state.get("state") + "/" + state.get("total") + "/" + state.get("success"));
		assertEquals("S", starter.getDataFlowState(info).get("state"));
		assertEquals("solo", tar("select name from t_api_order where id = 4120"));
	}
}
