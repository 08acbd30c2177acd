// Stand-in for the platform: a Java function that scripts call by the name it is registered under.
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction {

	String name();

	Object call(ScriptContext ctx, Object[] args);
}
