// Stand-in for the platform: the business logic of a flow node ("biz"), compiled once per flow and invoked per execution.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {

	void compile(VariableScope scope);

	void invoke(Execution e);
}
