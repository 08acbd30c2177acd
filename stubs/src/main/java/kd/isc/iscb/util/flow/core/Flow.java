// Stand-in for the platform: a built, shared flow definition: nodes, root with reachability graph, variables, attributes.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public final class Flow {

	private final String id;
	private final String title;
	private final Logger logger;
	private final Map<String, Node> nodes;
	private final Map<String, Variable> variables;
	private final Map<Event, List<Listener>> rootListeners;
	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Root root;

	Flow(String id, String title, Logger logger, Map<String, Node> nodes, Map<String, Variable> variables, Map<Event, List<Listener>> rootListeners) {
		this.id = id;
		this.title = title;
		this.logger = logger;
		this.nodes = Collections.unmodifiableMap(nodes);
		this.variables = Collections.unmodifiableMap(variables);
		this.rootListeners = new EnumMap<>(rootListeners);
		Map<String, Set<String>> edges = new LinkedHashMap<>();
		for (Node n : nodes.values()) {
			Set<String> targets = new LinkedHashSet<>();
			for (Transition t : n.getOutGoing()) {
				if (t.getType() != Transition.Type.COMPENSATION) {
					targets.add(t.getTarget().getId());
				}
			}
			edges.put(n.getId(), targets);
		}
		this.root = new Root(new Graph(edges));
	}

	public final class Root implements ProcessElement {

		private final Graph graph;
		private final List<Node> children;

		Root(Graph graph) {
			this.graph = graph;
			this.children = Collections.unmodifiableList(new ArrayList<>(nodes.values()));
		}

		public List<Node> getChildren() {
			return children;
		}

		public Graph getGraph() {
			return graph;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Object getAttribute(String name) {
			return Flow.this.getAttribute(name);
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public Root getRoot() {
		return root;
	}

	public Node getNode(String id) {
		return nodes.get(id);
	}

	public Map<String, Node> getNodes() {
		return nodes;
	}

	public Variable getVariable(String name) {
		return variables.get(name);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public FlowRuntime newInstance(String runtimeId) {
		return new FlowRuntime(this, runtimeId);
	}

	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntime.fromJson(this, json);
	}

	Logger getLogger() {
		return logger;
	}

	List<Listener> getRootListeners(Event event) {
		List<Listener> l = rootListeners.get(event);
		return l == null ? Collections.<Listener> emptyList() : l;
	}

	@Override
	public String toString() {
		return title;
	}
}
