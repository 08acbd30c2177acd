// Stand-in for the platform: an inclusive range of values, either bound may be null (open).
package kd.isc.iscb.util.script.data;

public final class ValueRange<T> {
	private final T lBound;
	private final T uBound;

	public ValueRange(T lBound, T uBound) {
		this.lBound = lBound;
		this.uBound = uBound;
	}

	public T getLBound() {
		return lBound;
	}

	public T getUBound() {
		return uBound;
	}

	@Override
	public String toString() {
		return "[" + lBound + ", " + uBound + "]";
	}
}
