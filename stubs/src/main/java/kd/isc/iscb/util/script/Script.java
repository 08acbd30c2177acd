// Stand-in for the platform: compiles a script once with Nashorn (javax.script) and evaluates it with Java values.
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Reference;

public class Script implements DebuggerAction {
	private static final Logger LOG = Logger.getLogger(Script.class.getName());
	private static final NashornScriptEngine ENGINE = (NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine();
	// A Nashorn global is costly to build and must not be shared by threads running at once: one per thread.
	private static final ThreadLocal<Bindings> GLOBALS = ThreadLocal.withInitial(ENGINE::createBindings);
	private static final ThreadLocal<ScriptContext> CURRENT = new ThreadLocal<>();

	private final Program program;
	private final Map<String, Object> bound;
	private final CompiledScript compiled;

	private Script(String text, boolean expression, Map<String, Object> ctx) {
		this.bound = ctx == null ? Collections.emptyMap() : new HashMap<>(ctx);
		String src = expression ? "(" + text + "\n)" : text;
		CompiledScript cs;
		try {
			cs = compileText(src);
		} catch (IscBizException e) {
			// a script may end with a top-level return: it is then run as a function body
			if (expression || !text.contains("return")) {
				throw e;
			}
			src = "(function(){" + text + "\n})()";
			try {
				cs = compileText(src);
			} catch (IscBizException e2) {
				throw e;
			}
		}
		this.compiled = cs;
		this.program = new Program(text, src);
	}

	public static Script compile(String text) {
		return new Script(text, false, null);
	}

	public static Script compile(String text, Map<String, Object> ctx) {
		return new Script(text, false, ctx);
	}

	public static Script compileSimpleScript(String expr) {
		return new Script(expr, true, null);
	}

	private static CompiledScript compileText(String src) {
		try {
			return ENGINE.compile(src);
		} catch (ScriptException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	public Program getProgram() {
		return program;
	}

	public Object eval() {
		return eval(null);
	}

	public Object eval(Map<String, Object> ctx) {
		Bindings vars = new SimpleBindings();
		for (Map.Entry<String, Object> en : bound.entrySet()) {
			Object v = en.getValue();
			if (!(v instanceof Reference)) {
				vars.put(en.getKey(), toScript(v));
			} else if (ctx != null && ctx.containsKey(((Reference) v).getName())) {
				vars.put(en.getKey(), toScript(ctx.get(((Reference) v).getName())));
			}
		}
		if (ctx != null) {
			for (Map.Entry<String, Object> en : ctx.entrySet()) {
				vars.put(en.getKey(), toScript(en.getValue()));
			}
		}
		SimpleScriptContext sc = new SimpleScriptContext();
		sc.setBindings(GLOBALS.get(), ScriptContext.ENGINE_SCOPE);
		sc.setBindings(vars, ScriptContext.GLOBAL_SCOPE);
		ScriptContext old = CURRENT.get();
		CURRENT.set(sc);
		try {
			Object result = toJava(compiled.eval(sc));
			if (program.hasBreakpoint()) {
				LOG.info("breakpoint: " + program.getText() + " with " + vars.keySet() + " -> " + result);
			}
			return result;
		} catch (ScriptException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			CURRENT.set(old);
			// JS values the script stored into the Java maps and lists become Java values too
			IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
			for (Object v : vars.values()) {
				normalize(v, seen);
			}
		}
	}

	@Override
	public void onAttachBreakpoint() {
		program.attachBreakpoint();
	}

	@Override
	public void onDetachBreakpoint() {
		program.detachBreakpoint();
	}

	@Override
	public String toString() {
		return program.getText();
	}

	static Object toScript(Object v) {
		if (v instanceof NativeFunction) {
			return new FunctionObject((NativeFunction) v);
		}
		if (v instanceof Context) {
			return new ContextObject((Context) v);
		}
		return v;
	}

	static Object toJava(Object v) {
		if (v instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) v;
			if (m.isFunction()) {
				return m;
			}
			if (m.isArray()) {
				List<Object> list = new ArrayList<>(m.size());
				for (int i = 0, n = m.size(); i < n; i++) {
					list.add(toJava(m.getSlot(i)));
				}
				return list;
			}
			if ("Date".equals(m.getClassName())) {
				return new Date(((Number) m.callMember("getTime")).longValue());
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (String k : m.keySet()) {
				map.put(k, toJava(m.get(k)));
			}
			return map;
		}
		if (v instanceof FunctionObject) {
			return ((FunctionObject) v).fn;
		}
		if (v instanceof ContextObject) {
			return ((ContextObject) v).ctx;
		}
		if (ScriptObjectMirror.isUndefined(v)) {
			return null;
		}
		if (v instanceof Double && isIntegral((Double) v)) {
			long l = ((Double) v).longValue();
			return l == (int) l ? (Object) (int) l : (Object) l;
		}
		if (v instanceof CharSequence && !(v instanceof String)) {
			return v.toString();
		}
		return v;
	}

	private static boolean isIntegral(double d) {
		return d == Math.rint(d) && Math.abs(d) < 9.0E15 && !(d == 0 && 1 / d < 0);
	}

	@SuppressWarnings("unchecked")
	private static void normalize(Object v, IdentityHashMap<Object, Object> seen) {
		if (!(v instanceof Map || v instanceof List) || seen.put(v, v) != null) {
			return;
		}
		if (v instanceof Map) {
			for (Map.Entry<Object, Object> en : ((Map<Object, Object>) v).entrySet()) {
				Object j = toJava(en.getValue());
				if (j != en.getValue()) {
					en.setValue(j);
				}
				normalize(j, seen);
			}
		} else {
			for (ListIterator<Object> it = ((List<Object>) v).listIterator(); it.hasNext();) {
				Object e = it.next();
				Object j = toJava(e);
				if (j != e) {
					it.set(j);
				}
				normalize(j, seen);
			}
		}
	}

	private static final class FunctionObject extends AbstractJSObject {
		private final NativeFunction fn;

		FunctionObject(NativeFunction fn) {
			this.fn = fn;
		}

		@Override
		public boolean isFunction() {
			return true;
		}

		@Override
		public Object call(Object thiz, Object... args) {
			Object[] a = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				a[i] = toJava(args[i]);
			}
			return toScript(fn.call(CURRENT.get(), a));
		}

		@Override
		public String getClassName() {
			return "Function";
		}

		@Override
		public String toString() {
			return fn.name();
		}
	}

	private static final class ContextObject extends AbstractJSObject {
		private final Context ctx;

		ContextObject(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public Object getMember(String name) {
			return toScript(ctx.get(name));
		}

		@Override
		public boolean hasMember(String name) {
			return ctx.get(name) != null;
		}

		@Override
		public String toString() {
			return String.valueOf(ctx);
		}
	}
}
