// Stand-in for the platform: a callback fired for a node or runtime event.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {

	void execute(Execution e);
}
