/*
 * Flow edge condition: a script compiled once and evaluated against a copy of the execution's
 * runtime variables.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Condition;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

/**
 * Condition of a flow edge: the edge's script, compiled once, evaluated over the variables of the
 * execution that leaves the source node. The edge is taken when the result is true.
 */
public class ScriptCondition implements Condition {
	private final Script script;

	public ScriptCondition(String script) {
		this.script = Script.compile(script);
	}

	@Override
	public boolean test(Execution e) {
		// Copied so that variables set by the condition script do not change the running process.
		Map<String, Object> ctx = new HashMap<String, Object>(e.getRuntime().getVariables());
		// D.x turns the script result into the boolean that decides the edge.
		return D.x(script.eval(ctx));
	}
}
