/*
 * Runs the sample world's p1_* flows and checks stream states, rows in target tables on connector
 * 12, notices, traces, logs, retry and cancellation. tar runs SQL against connector 12, returning
 * a scalar for "select" and an update count otherwise. run executes a flow by trigger number and
 * returns its state map, and assertState compares the state letter with the total and success
 * counts. Tests that copy rows delete the target rows first, so counts reflect only the current
 * run.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.message.PlatformMessage;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/** Runs of the sample world's p1_* flows: manual event query, field mapping, data table load. */
class DataFlowRunTest {

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	private static Object tar(String sql) {
		try (ConnectionWrapper cn = Connector.get(12).getConnection()) {
			if (sql.startsWith("select")) {
				return DbUtil.executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
			}
			return DbUtil.executeUpdate(cn, sql, Collections.emptyList(), Collections.emptyList());
		}
	}

	private static Map<String, Object> run(String trigger) {
		return DataFlowHelper.getState(DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber(trigger)));
	}

	/**
	 * D.i reads the counts as int whatever numeric type the state map holds.
	 */
	private static void assertState(Map<String, Object> state, String s, int total, int success) {
		assertEquals(s, state.get("state"));
		assertEquals(total, D.i(state.get("total")));
		assertEquals(success, D.i(state.get("success")));
	}

	@Test
	void singleModeCopiesEveryRowTracesTasksAndSendsTheSuccessNotice() {
		tar("delete from orders_copy");
		// The stream id is kept for matching the notice title and querying traces.
		long stream = DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber("p1_copy_orders"));
		assertState(DataFlowHelper.getState(stream), "S", 5, 5);
		assertEquals(5, D.i(tar("select count(*) from orders_copy where id between 101 and 105")));
		assertEquals("Eve", tar("select customer from orders_copy where id = 105"));
		// The success notice is found by a title ending in "-" plus the stream id and content "5
		// of 5 orders copied".
		assertTrue(PlatformMessage.list().stream().anyMatch(m -> "message".equals(m.get("type"))
				&& String.valueOf(m.get("title")).endsWith("-" + stream) && "5 of 5 orders copied".equals(m.get("content"))));
		// At least six trace records exist for the five copied rows.
		assertTrue(QueryServiceHelper.query("iscx_data_stream_trace", "id", new QFilter[] { new QFilter("data_stream", "=", stream) }, null, 0).size() >= 6);
	}

	@Test
	void batchModeCopiesEveryRow() {
		tar("delete from orders_copy");
		assertState(run("p1_copy_orders_batch"), "S", 5, 5);
		assertEquals(5, D.i(tar("select count(*) from orders_copy where id between 101 and 105")));
	}

	@Test
	void failedLoadLogsNodeAndDataAndRetryResumesTheFailedTask() {
		// Heidi is removed from both tables, so her row fails on the first run.
		tar("delete from orders_copy_bad where customer = 'Heidi'");
		tar("delete from orders_customer where name = 'Heidi'");
		long stream = DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber("p1_copy_bad_orders"));
		// Three rows with two loaded: the stream ends in P and logs one entry, for node 3, whose
		// data is the failed row's id 202.
		assertState(DataFlowHelper.getState(stream), "P", 3, 2);
		List<DynamicObject> logs = QueryServiceHelper.query("iscx_data_stream_log", "node,node_title,data",
				new QFilter[] { new QFilter("data_stream", "=", stream) }, null, 0);
		assertEquals(1, logs.size());
		assertEquals("3", logs.get(0).getString("node"));
		assertEquals("202", logs.get(0).getString("data"));

		// H2's MERGE with KEY adds the missing customer. Retry then resumes one failed task
		// asynchronously, so the test awaits before expecting S with 3 of 3.
		tar("merge into orders_customer key(name) values ('Heidi')");
		assertEquals(1, DataFlowHelper.retry(Collections.singletonList(stream)));
		JobEngine.await(10);
		assertState(DataFlowHelper.getState(stream), "S", 3, 3);
		assertEquals("Heidi", tar("select customer from orders_copy_bad where id = 202"));
	}

	@Test
	void cancelSignalEndsTheStreamInX() {
		DataFlowDefine flow = DataFlowDefine.get(DataFlowTrigger.get(DataFlowHelper.getIdByNumber("p1_copy_orders")).getDataFlowId());
		DataStreamJob job = DataFlowHelper.newDataStreamJob(flow, Collections.singletonList(Collections.emptyMap()), null);
		// Termination is requested for the owner id before the job is submitted, so the job sees
		// the signal when it runs and the stream ends in X.
		DataFlowHelper.tryTerminate(job.getOwnerId());
		JobEngine.submit(job);
		JobEngine.await(10);
		assertEquals("X", DataFlowHelper.getState(job.getOwnerId()).get("state"));
	}
}
