// Stand-in for the platform: entry point of the flow engine.
package kd.isc.iscb.util.flow.core;

public final class FC {

	private static final FlowFactory FACTORY = FlowBuilder::new;

	private FC() {
	}

	public static FlowFactory getFactory() {
		return FACTORY;
	}
}
