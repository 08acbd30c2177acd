// Stand-in for the platform: the guard of a transition, evaluated with the execution that leaves the source node.
package kd.isc.iscb.util.flow.core;

public interface Condition {

	boolean test(Execution e);
}
