// Stand-in for the platform: one running instance of a flow (a fiber): a plain interpreter over its nodes and transitions.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public final class FlowRuntime {

	private enum State {
		READY, RUNNING, PARKED, INJECTED, FAILED, COMPLETED, STOPPED, ERROR
	}

	private final Flow flow;
	private final String id;
	private String[] startup;
	private final Map<String, Object> variables = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final Map<String, Object> transientProperties = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, NodeExecution> executions = Collections.synchronizedMap(new LinkedHashMap<String, NodeExecution>());
	private final Deque<NodeExecution> ready = new ArrayDeque<>();
	/** Arrivals waiting at smart-merge nodes: node id to [prior execution id, transition id] pairs. */
	private final Map<String, List<String[]>> arrivals = new LinkedHashMap<>();
	private final RootExecution root = new RootExecution();
	private int seq;
	private volatile boolean started, closed, stopAll;
	private NodeExecution parked, last;
	private final Object runLock = new Object();

	FlowRuntime(Flow flow, String id) {
		this.flow = flow;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setStartup(String[] nodeIds) {
		this.startup = nodeIds.clone();
	}

	public Object get(String var) {
		return variables.get(var);
	}

	public boolean set(String var, Object value) {
		Variable v = flow.getVariable(var);
		if (v != null && v.getDataType() != null && value != null) {
			value = v.getDataType().narrow(value);
		}
		variables.put(var, value);
		return v != null;
	}

	/** A read-only view of the flow variables, e.g. for conditions. */
	public Map<String, Object> getVariables() {
		return Collections.unmodifiableMap(variables);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public boolean isClosed() {
		return closed;
	}

	public Execution getRootExecution() {
		return root;
	}

	public Execution getExecution(String executionId) {
		return root.getId().equals(executionId) ? root : executions.get(executionId);
	}

	public synchronized Execution getLastExecution() {
		return last != null ? last : root;
	}

	/** Releases a parked execution; the next resume() continues it. */
	public boolean inject(String executionId, Object value) {
		NodeExecution x;
		synchronized (this) {
			x = executions.get(executionId);
			if (x == null || x.state != State.PARKED) {
				return false;
			}
			x.state = State.INJECTED;
		}
		return true;
	}

	/** Ends the runtime as terminated: nothing runs any more and root ON_TERMINATED fires. */
	public void terminate() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			ready.clear();
			arrivals.clear();
			parked = null;
		}
		fire(flow.getRootListeners(Event.ON_TERMINATED), root);
	}

	/**
	 * Runs on the calling thread until the runtime closes or an execution parks. An error without an
	 * ERROR transition leaves its execution to be run again and is thrown; a TaskCancelException
	 * terminates the runtime and is thrown unchanged. The state lock (this) is never held while
	 * applications, listeners or conditions run.
	 */
	public void resume() {
		synchronized (runLock) {
			synchronized (this) {
				if (closed) {
					return;
				}
				if (!started) {
					started = true;
					for (Node n : startNodes()) {
						ready.add(newExecution(n, null, null));
					}
				}
				if (parked != null) {
					if (parked.state == State.PARKED) {
						return;
					}
					ready.addFirst(parked);
					parked = null;
				}
			}
			try {
				while (true) {
					NodeExecution x;
					synchronized (this) {
						if (closed) {
							return;
						}
						if (stopAll) {
							ready.clear();
							arrivals.clear();
							x = null;
						} else if ((x = ready.pollFirst()) == null) {
							x = fireMerge();
						}
						if (x == null) {
							closed = true;
						} else {
							last = x;
						}
					}
					if (x == null) {
						fire(flow.getRootListeners(Event.ON_COMPLETED), root);
						return;
					}
					step(x);
					synchronized (this) {
						if (x.state == State.PARKED) {
							parked = x;
							return;
						}
					}
				}
			} catch (TaskCancelException e) {
				try {
					terminate();
				} finally {
					throw e;
				}
			}
		}
	}

	private List<Node> startNodes() {
		List<Node> list = new ArrayList<>();
		if (startup != null) {
			for (String s : startup) {
				Node n = flow.getNode(s);
				if (n == null) {
					throw new IllegalArgumentException("Unknown start node '" + s + "'.");
				}
				list.add(n);
			}
		} else {
			for (Node n : flow.getRoot().getChildren()) {
				if (n.getInComing().isEmpty()) {
					list.add(n);
				}
			}
		}
		return list;
	}

	private NodeExecution newExecution(Node node, String priorId, String transitionId) {
		NodeExecution x = new NodeExecution(String.valueOf(++seq), node, priorId, transitionId);
		executions.put(x.id, x);
		return x;
	}

	private void step(NodeExecution x) {
		Node n = x.node;
		Application app = n.getApplication();
		Synchronizer sync = n.getSynchronizer();
		try {
			if (x.state == State.READY) {
				x.state = State.RUNNING;
				if (sync != null) {
					sync.beforeStart(x);
				}
				if (x.stopped || fire(n.getListeners(Event.ON_READY), x)) {
					end(x, State.STOPPED);
					return;
				}
				if (app != null) {
					x.appStarted = true;
					app.invoke(x);
					if (x.stopped) {
						end(x, State.STOPPED);
						return;
					}
					if (n.getCallback() != null && n.getCallback().await(x)) {
						synchronized (this) {
							x.state = State.PARKED;
						}
						fire(n.getListeners(Event.ON_SUSPENED), x);
						return;
					}
				}
			} else {
				Throwable error;
				synchronized (this) {
					error = x.error;
					x.error = null;
					x.state = State.RUNNING;
				}
				if (fire(n.getListeners(Event.ON_RESUMED), x)) {
					end(x, State.STOPPED);
					return;
				}
				if (error != null) {
					throw FlowRuntime.<RuntimeException> sneaky(error);
				}
			}
			if (app != null && fire(n.getListeners(Event.ON_APP_COMPLETED), x) || fire(n.getListeners(Event.ON_COMPLETED), x)) {
				end(x, State.STOPPED);
				return;
			}
			end(x, State.COMPLETED);
			route(x, n.isAndSplit() || n.isMultiChoice());
		} catch (TaskCancelException e) {
			throw e;
		} catch (Throwable e) {
			if (e instanceof VirtualMachineError) {
				throw e;
			}
			List<Transition> errorEdges = new ArrayList<>();
			for (Transition t : n.getOutGoing()) {
				if (t.getType() == Transition.Type.ERROR && t.accepts(x)) {
					errorEdges.add(t);
				}
			}
			if (errorEdges.isEmpty()) {
				synchronized (this) {
					x.reset();
					ready.addFirst(x);
				}
				throw e;
			}
			x.properties.put("app_error", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
			if (flow.getLogger() != null) {
				flow.getLogger().log(x, "application failed, taking the error transition", e);
			}
			end(x, State.ERROR);
			follow(x, errorEdges);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
		throw (T) t;
	}

	/** Fires the listeners in order; true when one of them stopped the execution. */
	private boolean fire(List<Listener> listeners, Execution x) {
		for (Listener l : listeners) {
			l.execute(x);
			if (x instanceof NodeExecution && ((NodeExecution) x).stopped) {
				return true;
			}
		}
		return false;
	}

	private void end(NodeExecution x, State state) {
		x.state = state;
		if (x.node.getSynchronizer() != null) {
			x.node.getSynchronizer().afterEnd(x);
		}
	}

	private void route(NodeExecution x, boolean all) {
		List<Transition> taken = new ArrayList<>();
		for (Transition t : x.node.getOutGoing()) {
			if (t.getType() == Transition.Type.NORMAL && t.accepts(x)) {
				taken.add(t);
				if (!all) {
					break;
				}
			}
		}
		follow(x, taken);
	}

	private synchronized void follow(NodeExecution x, List<Transition> taken) {
		for (Transition t : taken) {
			Node target = t.getTarget();
			if (target.isSmartMerge()) {
				arrivals.computeIfAbsent(target.getId(), k -> new ArrayList<>()).add(new String[] { x.id, t.getId() });
			} else {
				ready.addLast(newExecution(target, x.id, t.getId()));
			}
		}
	}

	/** Starts one waiting smart merge that no live branch can still reach. */
	private NodeExecution fireMerge() {
		if (arrivals.isEmpty()) {
			return null;
		}
		String chosen = null;
		for (String m : arrivals.keySet()) {
			if (!reachedByLive(m)) {
				chosen = m;
				break;
			}
		}
		if (chosen == null) {
			chosen = arrivals.keySet().iterator().next();
		}
		List<String[]> list = arrivals.remove(chosen);
		String[] lastArrival = list.get(list.size() - 1);
		return newExecution(flow.getNode(chosen), lastArrival[0], lastArrival[1]);
	}

	private boolean reachedByLive(String nodeId) {
		Graph g = flow.getRoot().getGraph();
		for (String p : arrivals.keySet()) {
			if (!p.equals(nodeId) && g.reach(p, nodeId)) {
				return true;
			}
		}
		for (NodeExecution x : ready) {
			if (g.reach(x.node.getId(), nodeId)) {
				return true;
			}
		}
		return parked != null && g.reach(parked.node.getId(), nodeId);
	}

	// ---------------------------------------------------------------- persistence

	public synchronized Map<String, Object> toJson() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", id);
		if (startup != null) {
			r.put("startup", new ArrayList<>(Arrays.asList(startup)));
		}
		r.put("seq", seq);
		r.put("started", started);
		r.put("closed", closed);
		r.put("stop_all", stopAll);
		Map<String, Object> vars = new LinkedHashMap<>();
		synchronized (variables) {
			for (Map.Entry<String, Object> e : variables.entrySet()) {
				Variable v = flow.getVariable(e.getKey());
				vars.put(e.getKey(), v != null && v.getDataType() != null && e.getValue() != null ? v.getDataType().forJson(e.getValue()) : e.getValue());
			}
		}
		r.put("variables", vars);
		r.put("properties", propertiesToJson(properties));
		List<Object> list = new ArrayList<>();
		synchronized (executions) {
			for (NodeExecution x : executions.values()) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", x.id);
				m.put("node", x.node.getId());
				m.put("prior", x.priorId);
				m.put("transition", x.transitionId);
				m.put("state", x.state.name());
				m.put("app_started", x.appStarted);
				m.put("stopped", x.stopped);
				if (x.error != null) {
					m.put("error", String.valueOf(x.error.getMessage() != null ? x.error.getMessage() : x.error));
				}
				m.put("properties", propertiesToJson(x.properties));
				list.add(m);
			}
		}
		r.put("executions", list);
		List<Object> ids = new ArrayList<>();
		for (NodeExecution x : ready) {
			ids.add(x.id);
		}
		r.put("ready", ids);
		r.put("parked", parked != null ? parked.id : null);
		r.put("last", last != null ? last.id : null);
		Map<String, Object> arr = new LinkedHashMap<>();
		for (Map.Entry<String, List<String[]>> e : arrivals.entrySet()) {
			List<Object> pairs = new ArrayList<>();
			for (String[] p : e.getValue()) {
				pairs.add(new ArrayList<>(Arrays.asList(p)));
			}
			arr.put(e.getKey(), pairs);
		}
		r.put("arrivals", arr);
		return r;
	}

	@SuppressWarnings("unchecked")
	static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
		FlowRuntime rt = new FlowRuntime(flow, D.s(json.get("id")));
		List<Object> startup = (List<Object>) json.get("startup");
		if (startup != null) {
			rt.startup = new String[startup.size()];
			for (int i = 0; i < rt.startup.length; i++) {
				rt.startup[i] = D.s(startup.get(i));
			}
		}
		rt.seq = D.i(json.get("seq"));
		rt.started = D.x(json.get("started"));
		rt.closed = D.x(json.get("closed"));
		rt.stopAll = D.x(json.get("stop_all"));
		Map<String, Object> vars = (Map<String, Object>) json.get("variables");
		if (vars != null) {
			for (Map.Entry<String, Object> e : vars.entrySet()) {
				rt.set(e.getKey(), e.getValue());
			}
		}
		propertiesFromJson((Map<String, Object>) json.get("properties"), rt.properties);
		List<Object> list = (List<Object>) json.get("executions");
		if (list != null) {
			for (Object o : list) {
				Map<String, Object> m = (Map<String, Object>) o;
				Node node = flow.getNode(D.s(m.get("node")));
				NodeExecution x = rt.new NodeExecution(D.s(m.get("id")), node, D.s(m.get("prior")), D.s(m.get("transition")));
				x.state = State.valueOf(D.s(m.get("state")));
				x.appStarted = D.x(m.get("app_started"));
				x.stopped = D.x(m.get("stopped"));
				if (m.get("error") != null) {
					x.error = new IscBizException(D.s(m.get("error")));
				}
				propertiesFromJson((Map<String, Object>) m.get("properties"), x.properties);
				rt.executions.put(x.id, x);
			}
		}
		List<Object> ids = (List<Object>) json.get("ready");
		if (ids != null) {
			for (Object o : ids) {
				rt.ready.add(rt.executions.get(D.s(o)));
			}
		}
		rt.parked = json.get("parked") == null ? null : rt.executions.get(D.s(json.get("parked")));
		rt.last = json.get("last") == null ? null : rt.executions.get(D.s(json.get("last")));
		Map<String, Object> arr = (Map<String, Object>) json.get("arrivals");
		if (arr != null) {
			for (Map.Entry<String, Object> e : arr.entrySet()) {
				List<String[]> pairs = new ArrayList<>();
				for (Object p : (List<Object>) e.getValue()) {
					List<Object> l = (List<Object>) p;
					pairs.add(new String[] { D.s(l.get(0)), D.s(l.get(1)) });
				}
				rt.arrivals.put(e.getKey(), pairs);
			}
		}
		return rt;
	}

	/** Sets are written as lists and their names kept, so they come back as sets. */
	private static Map<String, Object> propertiesToJson(Map<String, Object> props) {
		Map<String, Object> values = new LinkedHashMap<>();
		List<Object> sets = new ArrayList<>();
		synchronized (props) {
			for (Map.Entry<String, Object> e : props.entrySet()) {
				if (e.getValue() instanceof Set) {
					sets.add(e.getKey());
					values.put(e.getKey(), new ArrayList<>((Set<?>) e.getValue()));
				} else {
					values.put(e.getKey(), e.getValue());
				}
			}
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("values", values);
		r.put("sets", sets);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static void propertiesFromJson(Map<String, Object> json, Map<String, Object> props) {
		if (json == null) {
			return;
		}
		Map<String, Object> values = (Map<String, Object>) json.get("values");
		List<Object> sets = (List<Object>) json.get("sets");
		if (values != null) {
			props.putAll(values);
		}
		if (sets != null) {
			for (Object name : sets) {
				props.put(D.s(name), new HashSet<Object>((Collection<Object>) props.get(D.s(name))));
			}
		}
	}

	// ---------------------------------------------------------------- executions

	private abstract class AbstractExecution implements Execution {

		public FlowRuntime getRuntime() {
			return FlowRuntime.this;
		}

		public Object get(String name) {
			return variables.get(name);
		}

		public Object get(Variable variable) {
			return variables.get(variable.getName());
		}

		public boolean set(String name, Object value) {
			return FlowRuntime.this.set(name, value);
		}

		/** The root execution's properties are the runtime's own. */
		abstract Map<String, Object> properties();

		abstract Map<String, Object> transientProperties();

		public void setProperty(String name, Object value) {
			properties().put(name, value);
		}

		public Object getProperty(String name) {
			return properties().get(name);
		}

		public void setTransientProperty(String name, Object value) {
			transientProperties().put(name, value);
		}

		public Object getTransientProperty(String name) {
			return transientProperties().get(name);
		}

		@Override
		public String toString() {
			return getDefine() + "#" + getId();
		}
	}

	private final class NodeExecution extends AbstractExecution {

		private final String id;
		private final Node node;
		private final String priorId;
		private final String transitionId;
		private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		private final Map<String, Object> transientProperties = Collections.synchronizedMap(new HashMap<String, Object>());
		private volatile State state = State.READY;
		private volatile boolean appStarted, stopped;
		private volatile Throwable error;

		NodeExecution(String id, Node node, String priorId, String transitionId) {
			this.id = id;
			this.node = node;
			this.priorId = priorId;
			this.transitionId = transitionId;
		}

		void reset() {
			state = State.READY;
			appStarted = false;
			stopped = false;
			error = null;
		}

		public String getId() {
			return id;
		}

		public ProcessElement getDefine() {
			return node;
		}

		public Execution getParent() {
			return root;
		}

		public List<? extends Execution> getChildren() {
			return Collections.emptyList();
		}

		public String getPriorId() {
			return priorId;
		}

		public String getTransitionId() {
			return transitionId;
		}

		Map<String, Object> properties() {
			return properties;
		}

		Map<String, Object> transientProperties() {
			return transientProperties;
		}

		public boolean isAppStarted() {
			return appStarted;
		}

		public void stop() {
			stopped = true;
		}

		public void appFailed(Throwable cause) {
			synchronized (FlowRuntime.this) {
				error = cause;
				if (state == State.PARKED || state == State.INJECTED) {
					state = State.FAILED;
				}
			}
		}
	}

	private final class RootExecution extends AbstractExecution {

		public String getId() {
			return "0";
		}

		public ProcessElement getDefine() {
			return flow.getRoot();
		}

		public Execution getParent() {
			return null;
		}

		public List<? extends Execution> getChildren() {
			synchronized (executions) {
				return new ArrayList<>(executions.values());
			}
		}

		public String getPriorId() {
			return null;
		}

		public String getTransitionId() {
			return null;
		}

		Map<String, Object> properties() {
			return properties;
		}

		Map<String, Object> transientProperties() {
			return transientProperties;
		}

		public boolean isAppStarted() {
			return started;
		}

		/** Ends the whole runtime: no branch continues, root ON_COMPLETED fires. */
		public void stop() {
			stopAll = true;
		}

		public void appFailed(Throwable cause) {
			NodeExecution p;
			synchronized (FlowRuntime.this) {
				p = parked;
			}
			if (p != null) {
				p.appFailed(cause);
			}
		}
	}
}
