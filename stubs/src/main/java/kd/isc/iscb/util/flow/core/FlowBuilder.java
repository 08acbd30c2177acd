// Stand-in for the platform: collects nodes, transitions, variables and root listeners, and builds the Flow.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public final class FlowBuilder {

	private final String id;
	private final String title;
	private Logger logger;
	private final Map<String, NodeBuilder> nodes = new LinkedHashMap<>();
	private final List<TransitionBuilder> transitions = new ArrayList<>();
	private final Map<String, VariableBuilder> variables = new LinkedHashMap<>();
	private final Map<String, Object> attributes = new HashMap<>();
	private final Map<Event, List<Listener>> rootListeners = new EnumMap<>(Event.class);
	private final RootBuilder rootBuilder = (event, l) -> rootListeners.computeIfAbsent(event, k -> new ArrayList<>()).add(l);

	FlowBuilder(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public NodeBuilder node(String id, String title) {
		if (nodes.containsKey(id)) {
			throw new IllegalArgumentException("Duplicate node '" + id + "'.");
		}
		NodeBuilder n = new NodeBuilder(this, id, title);
		nodes.put(id, n);
		return n;
	}

	public NodeBuilder getNode(String id) {
		return nodes.get(id);
	}

	public TransitionBuilder transition(String id, String title, String fromNodeId, String toNodeId, Transition.Type type) {
		NodeBuilder from = nodes.get(fromNodeId);
		NodeBuilder to = nodes.get(toNodeId);
		if (from == null || to == null) {
			throw new IllegalArgumentException("Transition '" + id + "' links a missing node.");
		}
		TransitionBuilder t = new TransitionBuilder(id, title, fromNodeId, toNodeId, type);
		transitions.add(t);
		from.outGoings++;
		to.inComings++;
		return t;
	}

	public VariableBuilder variable(String id, String name, String title, DataType type) {
		VariableBuilder v = new VariableBuilder(name, type);
		variables.put(name, v);
		return v;
	}

	public VariableBuilder getVariable(String name) {
		return variables.get(name);
	}

	public RootBuilder getRootBuilder() {
		return rootBuilder;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** Builds the flow, then compiles every node's application against it. */
	public Flow end() {
		Map<String, Node> built = new LinkedHashMap<>();
		for (NodeBuilder b : nodes.values()) {
			built.put(b.getId(), new Node(b));
		}
		for (TransitionBuilder b : transitions) {
			Node from = built.get(b.from);
			Node to = built.get(b.to);
			Transition t = new Transition(b.id, b.title, from, to, b.type, b.condition);
			from.outGoing.add(t);
			to.inComing.add(t);
		}
		Map<String, Variable> vars = new LinkedHashMap<>();
		for (VariableBuilder v : variables.values()) {
			vars.put(v.getName(), v.build());
		}
		final Flow flow = new Flow(id, title, logger, built, vars, rootListeners);
		for (final Node n : built.values()) {
			if (n.getApplication() != null) {
				n.getApplication().compile(new VariableScope() {
					public Flow getFlow() {
						return flow;
					}

					public String getId() {
						return n.getId();
					}

					public Variable retrieveVariable(String name) {
						return flow.getVariable(name);
					}
				});
			}
		}
		return flow;
	}
}
