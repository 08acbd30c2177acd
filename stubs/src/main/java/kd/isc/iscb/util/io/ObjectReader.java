// Stand-in for the platform: a closable reader of objects, returning null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {

	T read();

	int getTotalCount();

	@Override
	void close();
}
