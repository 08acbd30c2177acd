// Stand-in for the platform: what an application sees of its flow while being compiled.
package kd.isc.iscb.util.flow.core;

public interface VariableScope {

	Flow getFlow();

	/** The id of the node being compiled. */
	String getId();

	Variable retrieveVariable(String name);
}
