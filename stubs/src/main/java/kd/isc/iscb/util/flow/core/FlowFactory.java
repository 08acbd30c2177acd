// Stand-in for the platform: creates flow builders.
package kd.isc.iscb.util.flow.core;

public interface FlowFactory {

	FlowBuilder newInstance(String id, String title);
}
