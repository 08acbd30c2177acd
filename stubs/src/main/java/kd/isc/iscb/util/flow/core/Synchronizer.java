// Stand-in for the platform: hooks around each execution of a node (start and end of the node's execution).
package kd.isc.iscb.util.flow.core;

public interface Synchronizer {

	/** Before ON_READY; calling e.stop() here ends the branch at this node without running it. */
	default void beforeStart(Execution e) {
	}

	/** After the execution ended, completed or stopped. */
	default void afterEnd(Execution e) {
	}
}
