/*
 * Builds an EvaluatorX from a source expression. An empty expression gives null, a plain dotted
 * identifier path becomes a nested-map lookup, and anything else is compiled once as a script and
 * evaluated over the row. Script failures are rethrown with the target path and the expression
 * named.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class EvaluatorXFactory {
	/**
	 * Identifiers joined by dots, such as "order.amount"; "a + 1" or "a[0]" do not match and go to
	 * the script branch.
	 */
	private static final Pattern PATH = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	/**
	 * A dotted field path is read through the row's nested maps; any other text is a script
	 * expression over the row's fields, with the names of ctx (may be null) bound as well. An
	 * empty expression gives null.
	 */
	public static EvaluatorX get(String srcExpr, Map<String, Object> ctx, PropertyAssemblerX target) {
		String expr = srcExpr == null ? "" : srcExpr.trim();
		if (expr.isEmpty()) {
			return row -> null;
		}
		// The literals true, false and null match the identifier pattern but are left to the
		// script so they keep their literal meaning.
		if (PATH.matcher(expr).matches() && !"true".equals(expr) && !"false".equals(expr) && !"null".equals(expr)) {
			String[] path = expr.split("\\.");
			return row -> getValue(row, path);
		}
		// Compiled once here, not per row; with a ctx its names are bound along with the row's
		// fields.
		Script script = ctx == null ? Script.compileSimpleScript(expr) : Script.compile(expr, ctx);
		return row -> {
			try {
				return script.eval(row);
			} catch (RuntimeException e) {
				throw new IscBizException(String.format(ResManager.loadKDString("计算“%1$s”的取值表达式“%2$s”失败：%3$s",
						"EvaluatorXFactory_0", "isc-iscx-platform-core"), target, expr, e.getMessage()), e);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static Object getValue(Map<String, Object> row, String[] path) {
		Object value = row;
		for (String p : path) {
			// A null or non-map level ends the walk with null: for row {a: 5} and path a.b, 5 is
			// not a map, so the result is null.
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, Object>) value).get(p);
		}
		return value;
	}
}
