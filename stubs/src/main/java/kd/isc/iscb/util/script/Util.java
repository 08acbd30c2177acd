// Stand-in for the platform: reads a variable visible to a running script from its script context.
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

public final class Util {

	private Util() {
	}

	public static Object get(ScriptContext ctx, String name) {
		return ctx == null ? null : Script.toJava(ctx.getAttribute(name));
	}
}
