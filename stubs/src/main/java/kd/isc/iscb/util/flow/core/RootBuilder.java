// Stand-in for the platform: the builder of the flow root, which takes runtime-level listeners.
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Listener;

public interface RootBuilder {

	void listener(Event event, Listener l);
}
