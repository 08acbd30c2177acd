/*
 * Copies the given list, so later changes to the caller's list cannot alter the tuple's equality
 * or hash. Equality, hash and text all delegate to that copy.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of key values, compared by value (used as a map key for composite keys).
 */
public final class Tuple {

	private final List<Object> values;

	public Tuple(List<Object> values) {
		this.values = new ArrayList<Object>(values);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && values.equals(((Tuple) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
