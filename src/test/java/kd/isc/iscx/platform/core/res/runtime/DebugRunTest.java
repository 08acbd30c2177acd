/*
 * Starts flow d_cards on the rows of example/test-custs.json with different breakpoint lists and
 * collects which scripts report a breakpoint hit through the Script logger. run attaches a log
 * handler, starts the flow, waits for the jobs and removes the handler, so hits of one run never
 * leak into the next. The test then checks three things: only the listed nodes report hits, all
 * hits come from one thread, and the programs hold no breakpoint once the run is over.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Host;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMappingX;

/** Debug runs of flow d_cards (filter node 2, batch script mapping node 3) started with breakpoints. */
class DebugRunTest {
	/**
	 * Each fragment begins with the '|' that run puts after the thread id, so a match means the
	 * script text itself starts with this fragment.
	 */
	private static final String FILTER = "|$data.level >= 2 ", MAPPING = "|for (var i = 0;";

	@BeforeAll
	static void world() throws Exception {
		Host.loadWorld(Path.of("example/world.json"));
	}

	/** The breakpoint hits the script stand-in logs while a debug stream runs, as "thread|script". */
	@SuppressWarnings("unchecked")
	private static List<String> run(String debug) throws Exception {
		List<String> hits = new ArrayList<>();
		Handler h = new Handler() {
			@Override
			public synchronized void publish(LogRecord r) {
				// Only records starting with "breakpoint: " count, and substring(12) drops exactly
				// that 12-character prefix.
				if (r.getMessage().startsWith("breakpoint: ")) {
					hits.add(Thread.currentThread().getId() + "|" + r.getMessage().substring(12));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is removed in finally, so a failing run does not leave it collecting hits of
		// later runs.
		Logger log = Logger.getLogger(Script.class.getName());
		log.addHandler(h);
		try {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) Json.toObject(Files.readString(Path.of("example/test-custs.json")));
			DataFlowHelper.start(DataFlowHelper.getIdByNumber("d_cards"), rows, debug);
			// Hits are read only after JobEngine.await returns, so node scripts run by
			// asynchronous jobs are counted too.
			JobEngine.await(10);
		} finally {
			log.removeHandler(h);
		}
		return hits;
	}

	@Test
	void breakpointsAttachOnTheChosenNodesOnOneThreadAndDetachAfter() throws Exception {
		List<String> hits = run("2,3");
		// the filter is evaluated for each of the 3 rows, the batch mapping for the 2 that pass
		assertEquals(3, hits.stream().filter(s -> s.contains(FILTER)).count(), hits.toString());
		assertTrue(hits.stream().anyMatch(s -> s.contains(MAPPING)), hits.toString());
		// The thread id is the part before the first '|', and all hits must share one.
		assertEquals(1, hits.stream().map(s -> s.substring(0, s.indexOf('|'))).distinct().count(), hits.toString());
		// Resources 5024 and 5025 hold the filter condition and the mapping script; their programs
		// must have the breakpoint detached again.
		assertFalse(((DataFilter) ResourceUtil.getResource(5024)).getCondition().getProgram().hasBreakpoint());
		assertFalse(((ScriptMappingX) ResourceUtil.getResource(5025)).getScript().getProgram().hasBreakpoint());

		hits = run("3");
		assertTrue(hits.stream().noneMatch(s -> s.contains(FILTER)) && hits.stream().anyMatch(s -> s.contains(MAPPING)), hits.toString());
		// Without a breakpoint list nothing is attached, so no hit is logged at all.
		assertEquals(List.of(), run(null));
	}
}
