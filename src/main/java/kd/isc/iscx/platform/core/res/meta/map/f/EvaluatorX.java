/*
 * Turns a row into one source value for a field mapping.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

/**
 * Reads one source value (a field path or an expression) from a row.
 */
public interface EvaluatorX {

	Object eval(Map<String, Object> row);
}
