// Stand-in for the platform: a binary min-heap ordered by compareTo (not thread-safe).
package kd.isc.iscb.util.data;

import java.util.PriorityQueue;

public class Heap<T> {

	private final PriorityQueue<T> queue = new PriorityQueue<T>();

	public void push(T value) {
		queue.add(value);
	}

	public T pop() {
		return queue.poll();
	}

	public T top() {
		return queue.peek();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public void clear() {
		queue.clear();
	}
}
