// Stand-in for the platform: a directed graph with a topological sort that leaves out vertices on or behind a cycle.
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph<T> {

	private final Map<String, T> vertices = new LinkedHashMap<String, T>();
	private final Map<String, List<String>> edges = new HashMap<String, List<String>>();

	public void appendVertex(String key, T value) {
		vertices.put(key, value);
	}

	public void appendEdge(String fromKey, String toKey, Object edgeData) {
		if (!vertices.containsKey(fromKey) || !vertices.containsKey(toKey)) {
			throw new IllegalArgumentException("Unknown vertex in edge " + fromKey + " -> " + toKey);
		}
		edges.computeIfAbsent(fromKey, k -> new ArrayList<String>()).add(toKey);
	}

	public List<T> topSort() {
		Map<String, Integer> inDegree = new HashMap<String, Integer>();
		for (String k : vertices.keySet()) {
			inDegree.put(k, 0);
		}
		for (List<String> targets : edges.values()) {
			for (String t : targets) {
				inDegree.merge(t, 1, Integer::sum);
			}
		}
		Deque<String> ready = new ArrayDeque<String>();
		for (String k : vertices.keySet()) {
			if (inDegree.get(k) == 0) {
				ready.add(k);
			}
		}
		List<T> result = new ArrayList<T>(vertices.size());
		while (!ready.isEmpty()) {
			String k = ready.poll();
			result.add(vertices.get(k));
			for (String t : edges.getOrDefault(k, new ArrayList<String>())) {
				if (inDegree.merge(t, -1, Integer::sum) == 0) {
					ready.add(t);
				}
			}
		}
		return result;
	}
}
