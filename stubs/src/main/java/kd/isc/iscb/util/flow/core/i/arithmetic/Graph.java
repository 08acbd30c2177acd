// Stand-in for the platform: the reachability graph of a flow's nodes (reach(a, a) is true).
package kd.isc.iscb.util.flow.core.i.arithmetic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Graph {

	private final Map<String, Set<String>> reachable = new HashMap<>();

	/** edges: node id to the ids of the targets of its transitions. */
	public Graph(Map<String, ? extends Set<String>> edges) {
		for (String from : edges.keySet()) {
			Set<String> seen = new HashSet<>();
			Deque<String> todo = new ArrayDeque<>();
			todo.add(from);
			while (!todo.isEmpty()) {
				String n = todo.poll();
				if (seen.add(n)) {
					Set<String> next = edges.get(n);
					if (next != null) {
						todo.addAll(next);
					}
				}
			}
			reachable.put(from, seen);
		}
	}

	public boolean reach(String fromNodeId, String toNodeId) {
		if (fromNodeId.equals(toNodeId)) {
			return true;
		}
		Set<String> s = reachable.get(fromNodeId);
		return s != null && s.contains(toNodeId);
	}
}
