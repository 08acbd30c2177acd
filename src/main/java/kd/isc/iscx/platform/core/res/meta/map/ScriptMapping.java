/*
 * Maps one row by running a script compiled once from details "script_tag". Each call builds a
 * context with the two connections, the source row, the target row and any stream variables, then
 * evaluates the script, which writes into "_tar". The node's application passes the current
 * stream; the plain interface call passes none.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

/**
 * Single-row script mapping: the script (details "script_tag") fills "_tar" from "_src", with the
 * connections as "$src" and "$tar".
 */
public class ScriptMapping extends AbstractDataMapping {
	private final Script script;

	protected ScriptMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// Compiled once and shared by every row and by ScriptMappingApplication's breakpoint
		// hooks.
		this.script = Script.compile(D.s(details.get("script_tag")));
	}

	public Script getScript() {
		return script;
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
		node.biz(new ScriptMappingApplication(this, $src, $tar));
	}

	@Override
	public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		// Callers outside a flow have no stream, so null is passed on.
		doMapping(null, $src, $tar, src, tar);
	}

	void doMapping(DataStream stream, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		// A fresh map per row, so variables a script sets are not seen by the next row.
		Map<String, Object> ctx = ScriptMappingApplication.createMappingContext($src, $tar);
		ctx.put("_src", src);
		ctx.put("_tar", tar);
		// Stream variables are added after "_src" and "_tar"; the stream here may be null when
		// called through the overload without one.
		DataTaskUtil.appendStreamContext(stream, ctx);
		script.eval(ctx);
	}

	public static class ScriptMappingParser extends ResourceType {

		public ScriptMappingParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptMapping(id, number, name, this, details);
		}
	}
}
