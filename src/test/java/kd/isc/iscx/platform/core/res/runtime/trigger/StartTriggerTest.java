/*
 * Loads the sample world, enables its timer, business-event and MQ triggers through the flow's
 * DataStreamTrigger, fires them, and checks the rows written on connector 12. Each test clears its
 * target table first and disables the trigger at the end. It also checks that disabling removes
 * what enabling registered: the scheduled jobs, the event bindings or the MQ consumer. until polls
 * because the triggered streams run asynchronously.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.mq.MQueue;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;

/** The timer, business-event and MQ triggers of the sample world, enabled and fired as the platform does. */
class StartTriggerTest {

	@BeforeAll
	static void world() throws Exception {
		example.Host.loadWorld(Path.of("example/world.json"));
	}

	/**
	 * A statement starting with lowercase "select" gives its scalar result; anything else runs as
	 * an update and gives the update result.
	 */
	private static Object tar(String sql) {
		try (ConnectionWrapper cn = Connector.get(12).getConnection()) {
			if (sql.startsWith("select")) {
				return DbUtil.executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
			}
			return DbUtil.executeUpdate(cn, sql, Collections.emptyList(), Collections.emptyList());
		}
	}

	/**
	 * Goes from the trigger id to its flow definition and then to that definition's trigger, which
	 * holds enable and disable.
	 */
	private static DataStreamTrigger trigger(long id) {
		return DataFlowDefine.get(DataFlowTrigger.get(id).getDataFlowId()).getTrigger();
	}

	private static List<DynamicObject> rows(String entity, String fields, QFilter filter) {
		return QueryServiceHelper.query(entity, fields, new QFilter[] { filter }, "id", 0);
	}

	/**
	 * Polls every 50 ms until done holds or the time is up. It returns false on timeout, so the
	 * assertion reports it; for example, 5 seconds gives up after about 5000 ms.
	 */
	private static boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	@Test
	void timerSkipsWhileAStreamOfTheTriggerIsActiveThenRunsTheFlow() throws Exception {
		tar("delete from t_timer_order");
		long id = DataFlowHelper.getIdByNumber("t_timer_trigger");
		// A running stream of this trigger, modified just now, makes every due timer run skip.
		DynamicObject active = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		active.set("data_flow_trigger", id);
		active.set("state", "R");
		active.set("modifytime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { active });
		trigger(id).enable();
		try {
			long firstRun = JobEngine.getJobsWithOwnerId(id).get(0).getRunTime().getTime();
			// The first run must be due at most 3000 ms after enabling.
			assertTrue(firstRun - System.currentTimeMillis() <= 3000);
			// the run that was due is cancelled, and the cron job is scheduled again
			assertTrue(until(() -> JobEngine.getJobsWithOwnerId(id).stream().anyMatch(j -> j.getRunTime().getTime() > firstRun), 5));
			// Still only the active stream exists, so the skipped run created no stream of its
			// own.
			assertEquals(1, rows("iscx_data_stream", "id", new QFilter("data_flow_trigger", "=", id)).size());

			// Once the active stream is in state S, the next timer run starts the flow, which
			// writes two rows.
			active.set("state", "S");
			SaveServiceHelper.save(new DynamicObject[] { active });
			assertTrue(until(() -> D.i(tar("select count(*) from t_timer_order")) == 2, 8));
			assertEquals("ink", tar("select name from t_timer_order where id = 2"));
		} finally {
			trigger(id).disable();
		}
		// disable leaves no job owned by the trigger.
		assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
	}

	@Test
	void badCronIsRejectedAndKeepsTheScheduledJob() {
		long id = DataFlowHelper.getIdByNumber("t_timer_trigger");
		// A valid cron is scheduled first, so the rejected one below can be shown not to replace
		// it.
		TimerUtil.enable("*/3 * * * * ?", id, "t", 1, 0, 0);
		try {
			assertThrows(IscBizException.class, () -> TimerUtil.enable("every 3 seconds", id, "t", 1, 0, 0));
			// Still exactly one job: the failed enable neither added nor dropped one.
			assertEquals(1, JobEngine.getJobsWithOwnerId(id).size());
		} finally {
			TimerUtil.disable(id);
		}
	}

	@Test
	void businessEventBindingDispatchesTheRecordToAStream() throws Exception {
		tar("delete from t_biz_order");
		long id = DataFlowHelper.getIdByNumber("t_biz_trigger");
		trigger(id).enable();
		List<DynamicObject> bindings = rows("isc_event_binding", "trigger_id,event,requires", new QFilter("entity", "=", "t_biz_order"));
		List<String> events = new ArrayList<>();
		bindings.forEach(b -> events.add(b.getString("event")));
		// One binding per event, read in id order: save before audit.
		assertEquals(List.of("save", "audit"), events);
		Map<String, Object> requires = (Map<String, Object>) Json.toObject(bindings.get(0).getString("requires"));
		// requires lists the needed fields first and then the #FILTERS and #FILTER_LOGGER_LEVEL
		// keys; the first filter works on amount.
		assertEquals(List.of("id", "name", "amount", "#FILTERS", "#FILTER_LOGGER_LEVEL"), new ArrayList<>(requires.keySet()));
		assertEquals("amount", ((List<Map<String, Object>>) requires.get("#FILTERS")).get(0).get("filter_column"));

		EachTriggerInfo info = new DataFlowEventStarterImpl().findEventTriggerInfo(1, id);
		// The trigger info found for the trigger id must name the entity, both events joined by a
		// comma, and the same trigger id.
		assertEquals("t_biz_order/save,audit/" + id, info.getEntity() + "/" + info.getEvents() + "/" + info.getTriggerId());

		// the host raises the events: amount > 10 AND name <> 'void' holds the second record back
		example.Host.event("t_biz_order", "save", (Map<String, Object>) Json.toObject(java.nio.file.Files.readString(Path.of("example/t_biz_order.json"))));
		assertEquals(List.of("held back by the client filters of t_biz_trigger"),
				example.Host.event("t_biz_order", "save", (Map<String, Object>) Json.toObject(java.nio.file.Files.readString(Path.of("example/t_biz_order_void.json")))));
		// Only the first record reaches the table: one row, id 201, named shelf.
		JobEngine.await(5);
		assertEquals("shelf", tar("select name from t_biz_order where id = 201"));
		assertEquals(1, D.i(tar("select count(*) from t_biz_order")));

		trigger(id).disable();
		// Disabling deletes every binding of the trigger.
		assertEquals(0, rows("isc_event_binding", "id", new QFilter("trigger_id", "=", id)).size());
	}

	@Test
	void mqMessageBecomesRecordsByTheScriptAndTheFlowPublishesStartAndEnd() throws Exception {
		tar("delete from t_mq_order");
		long id = DataFlowHelper.getIdByNumber("t_mq_trigger");
		// End messages are counted before the run, so the new one is at index ends.
		int ends = MQueue.getMessages("t_mq_flow_end").size();
		trigger(id).enable();
		// publish returns the number of consumers, which is 1 while the trigger is enabled.
		assertEquals(1, MQueue.publish("t_mq_event", java.nio.file.Files.readAllBytes(Path.of("example/t_mq_orders.json"))));
		JobEngine.await(5);
		assertEquals("7.50", String.valueOf(tar("select amount from t_mq_order where id = 301")));
		assertEquals(2, D.i(tar("select count(*) from t_mq_order")));
		Map<String, Object> end = (Map<String, Object>) Json.toObject(MQueue.getMessages("t_mq_flow_end").get(ends));
		// The end message must report state S with both records succeeded.
		assertEquals("IscxDataFlowEventEnd/S/2", end.get("type") + "/" + end.get("state") + "/" + end.get("success"));
		// The start message of the same stream carries the same stream_id.
		assertTrue(MQueue.getMessages("t_mq_flow_start").stream().anyMatch(m -> m.contains("\"stream_id\":" + end.get("stream_id"))));

		trigger(id).disable();
		// After disable no consumer listens, so publish reports 0.
		assertEquals(0, MQueue.publish("t_mq_event", "{\"orders\":[]}".getBytes(StandardCharsets.UTF_8)));
	}
}
