package kd.isc.iscb.util.g;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GraphTest {

	private static Graph<String> graph(String... vertices) {
		Graph<String> g = new Graph<>();
		for (String v : vertices) {
			g.appendVertex(v, v);
		}
		return g;
	}

	@Test
	void topSortOrdersAnAcyclicGraph() {
		Graph<String> g = graph("c", "b", "a");
		g.appendEdge("a", "b", null);
		g.appendEdge("b", "c", null);
		g.appendEdge("a", "c", null);
		assertEquals(Arrays.asList("a", "b", "c"), g.topSort());
	}

	@Test
	void topSortLeavesOutACycleAndWhatFollowsIt() {
		Graph<String> g = graph("start", "x", "y", "end", "other");
		g.appendEdge("start", "x", null);
		g.appendEdge("x", "y", null);
		g.appendEdge("y", "x", null);
		g.appendEdge("y", "end", null);
		assertEquals(Arrays.asList("start", "other"), g.topSort());
	}
}
