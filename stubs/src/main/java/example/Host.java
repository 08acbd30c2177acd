// Stand-in for the platform: the example host that loads a world of platform records and runs commands on it.
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.mq.MQueue;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 * Usage: Host &lt;world.json&gt; command... The world maps entity names to lists of records; Map and List values are
 * stored as JSON text, and a database link's "setup_sql" statements run on that link. "last" stands for the stream
 * of the last execute/start.
 */
public final class Host {
	private static long last;

	public static void main(String[] args) throws Exception {
		if (System.getProperty("iscx.db.url") == null) {
			System.setProperty("iscx.db.url", "jdbc:h2:./target/example/platform;DB_CLOSE_DELAY=-1");
		}
		loadWorld(Path.of(args[0]));
		for (int i = 1; i < args.length;) {
			String cmd = args[i++];
			Object result;
			switch (cmd) {
			case "execute":
				last = DataFlowHelper.executeDataFlow(DataFlowHelper.getIdByNumber(args[i++]));
				result = state(last);
				break;
			case "start":
				result = streams(new DataFlowEventStarterImpl().start(DataFlowHelper.getIdByNumber(args[i++]), (List<Map<String, Object>>) read(args[i++])));
				break;
			case "state":
				result = state(id(args[i++]));
				break;
			case "terminate":
				DataFlowHelper.tryTerminate(id(args[i++]));
				result = "cancel signal sent";
				break;
			case "retry":
				List<Long> ids = new ArrayList<>();
				while (i < args.length && (args[i].equals("last") || args[i].matches("\\d+"))) {
					ids.add(id(args[i++]));
				}
				result = Collections.singletonMap("retried", DataFlowHelper.retry(ids));
				break;
			case "enable":
			case "disable":
				DataFlowTrigger trigger = DataFlowTrigger.get(DataFlowHelper.getIdByNumber(args[i++]));
				if (cmd.equals("enable")) {
					DataFlowDefine.get(trigger.getDataFlowId()).getTrigger().enable();
				} else {
					DataFlowDefine.get(trigger.getDataFlowId()).getTrigger().disable();
				}
				result = cmd + "d";
				break;
			case "event":
				result = event(args[i++], args[i++], (Map<String, Object>) read(args[i++]));
				break;
			case "mq":
				result = Collections.singletonMap("consumers", MQueue.publish(args[i++], Files.readAllBytes(Path.of(args[i++]))));
				break;
			case "messages":
				result = MQueue.getMessages(args[i++]);
				break;
			case "test":
				String resource = args[i++];
				Object input = read(args[i++]);
				List<String> bindings = new ArrayList<>();
				while (i < args.length && args[i].contains("=")) {
					bindings.add(args[i++]);
				}
				result = test(resource, input, bindings);
				break;
			case "wait":
				JobEngine.await(Integer.parseInt(args[i++]));
				result = "waited";
				break;
			case "sql":
				result = sql(args[i++], args[i++]);
				break;
			case "debug":
				DataFlowDefine flow = DataFlowDefine.get(DataFlowTrigger.get(DataFlowHelper.getIdByNumber(args[i++])).getDataFlowId());
				String breakpoints = args[i++];
				if (i < args.length && args[i].endsWith(".json")) {
					List<Map<String, Object>> states = new ArrayList<>();
					List<Long> streams = streams(DataFlowHelper.start(flow, (List<Map<String, Object>>) read(args[i++]), breakpoints));
					JobEngine.await(60);
					for (long stream : streams) {
						states.add(state(stream));
					}
					result = states;
				} else {
					DataStreamJob job = DataFlowHelper.buildJobByFlow(flow, breakpoints);
					job.executeWithoutRetry();
					last = job.getOwnerId();
					result = state(last);
				}
				break;
			case "logs":
				result = rows("iscx_data_stream_log", new QFilter("data_stream", "=", id(args[i++])));
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + cmd);
			}
			System.out.println(Json.toString(result, true));
		}
		System.exit(0);
	}

	public static void loadWorld(Path file) throws Exception {
		Map<String, Object> world = (Map<String, Object>) read(file.toString());
		for (Map.Entry<String, Object> entity : world.entrySet()) {
			for (Map<String, Object> record : (List<Map<String, Object>>) entity.getValue()) {
				DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
				for (Map.Entry<String, Object> e : record.entrySet()) {
					Object v = e.getValue();
					o.set(e.getKey(), v instanceof Map || v instanceof List ? Json.toString(v) : v);
				}
				SaveServiceHelper.save(new DynamicObject[] { o });
				List<String> setup = (List<String>) record.get("setup_sql");
				if (setup != null) {
					try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(record.get("id")))) {
						for (String sql : setup) {
							DbUtil.executeUpdate(cn, sql, Collections.emptyList(), Collections.emptyList());
						}
					}
				}
			}
		}
	}

	private static Object read(String file) throws Exception {
		return Json.toObject(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8));
	}

	private static long id(String s) {
		return "last".equals(s) ? last : Long.parseLong(s);
	}

	private static Map<String, Object> state(long streamId) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("stream", streamId);
		m.putAll(DataFlowHelper.getState(streamId));
		return m;
	}

	/** The owner of a stream job is its stream. */
	private static List<Long> streams(long[] jobIds) {
		List<Long> ids = new ArrayList<>();
		for (long jobId : jobIds) {
			ids.add(JobEngine.getJob(jobId).getOwnerId());
		}
		if (!ids.isEmpty()) {
			last = ids.get(ids.size() - 1);
		}
		return ids;
	}

	/** Dispatches a business event record to the triggers bound to that entity and event whose client filters (#FILTERS of the requires) it satisfies. */
	public static Object event(String entity, String event, Map<String, Object> record) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject b : QueryServiceHelper.query("isc_event_binding", "trigger_id,database_link,requires", new QFilter[] {
				new QFilter("entity", "=", entity).and(new QFilter("event", "=", event)) }, null, 0)) {
			List<Map<String, Object>> filters = (List<Map<String, Object>>) ((Map<String, Object>) Json.toObject(b.getString("requires"))).get("#FILTERS");
			if (filters != null && !accepts(b.getLong("database_link"), record, filters)) {
				ids.add("held back by the client filters of " + DataFlowTrigger.get(b.getLong("trigger_id")).getNumber());
				continue;
			}
			ids.addAll(streams(new DataFlowEventStarterImpl().start(b.getLong("trigger_id"), Collections.singletonList(record))));
		}
		return ids;
	}

	/** Whether the record satisfies the client filters, evaluated by the system behind the binding's link. */
	private static boolean accepts(long link, Map<String, Object> record, List<Map<String, Object>> filters) {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			return cn.getFactory().accepts(cn, record, filters);
		}
	}

	/** Each binding "system=connector" binds the system $system to the connector of that number, as a node's connctor_binding does. */
	private static Object test(String resourceNumber, Object input, List<String> bindings) throws Exception {
		DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("iscx_resource", "id", new QFilter[] { new QFilter("number", "=", resourceNumber) });
		Resource res = ResourceUtil.getResource(row.getLong("id"));
		if (res instanceof AbstractFunction) {
			return ((AbstractFunction) res).test(input);
		}
		Map<String, Connector> connectors = new LinkedHashMap<>();
		for (DynamicObject c : QueryServiceHelper.query("iscx_connector", "id,number", null, null, 0)) {
			connectors.put("$" + c.getString("number"), Connector.get(c.getLong("id")));
		}
		Map<String, Connector> all = new LinkedHashMap<>(connectors);
		for (String binding : bindings) {
			String[] pair = binding.split("=", 2);
			connectors.put("$" + pair[0], all.get("$" + pair[1]));
		}
		return ((DataHandler) res).test(input, connectors);
	}

	private static Object sql(String linkNumber, String select) {
		DynamicObject link = BusinessDataServiceHelper.loadSingleFromCache("isc_database_link", "id", new QFilter[] { new QFilter("number", "=", linkNumber) });
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
			return DbUtil.executeList(cn, select, Collections.emptyList(), Collections.emptyList());
		}
	}

	private static List<Map<String, Object>> rows(String entity, QFilter filter) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject o : QueryServiceHelper.query(entity, "*", new QFilter[] { filter }, "id", 0)) {
			list.add(o.getValues());
		}
		return list;
	}
}
