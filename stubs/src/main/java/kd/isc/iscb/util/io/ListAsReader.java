// Stand-in for the platform: reads the elements of a collection in order.
package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Iterator;

public class ListAsReader<T> implements ObjectReader<T> {

	private final int total;
	private final Iterator<T> it;

	public ListAsReader(Collection<T> list) {
		this.total = list.size();
		this.it = list.iterator();
	}

	@Override
	public T read() {
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "list(" + total + ")";
	}
}
