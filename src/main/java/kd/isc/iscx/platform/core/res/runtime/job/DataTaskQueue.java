/*
 * Holds a data stream's pending tasks in two heaps. At most one stream task can be out at a time,
 * while other tasks dequeue freely.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.Heap;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

//流任务，和其它任务分开
class DataTaskQueue {
	private Heap<StreamTask> streamTasks = new Heap<StreamTask>();
	private Heap<DataTask> otherTasks = new Heap<DataTask>();
	/**
	 * Guards against the same task being enqueued twice; an enqueue that finds the task already
	 * here throws UnsupportedOperationException.
	 */
	private Set<DataTask> allTasks = new HashSet<DataTask>();
	/**
	 * The stream task last handed out; no other stream task is dequeued until release is called
	 * with it.
	 */
	private StreamTask current;

	boolean isEmpty() {
		if (!otherTasks.isEmpty()) {
			return false;
		}
		if (streamTasks.isEmpty()) {
			return true;
		}
		// A stream task at the top that is not resumeable does not count as pending work.
		return !streamTasks.top().isResumeable();
	}

	void clear() {
		streamTasks.clear();
		otherTasks.clear();
		allTasks.clear();
	}

	int size() {
		return allTasks.size();
	}

	void enqueue(DataTask t) {
		if (allTasks.add(t)) {
			if (t instanceof StreamTask) {
				streamTasks.push((StreamTask) t);
			} else {
				otherTasks.push(t);
			}
		} else {
			String message = String.format(
					ResManager.loadKDString("任务（%s）被重复入队。", "DataTaskQueue_2", "isc-iscx-platform-core",
							new Object[0]),
					t.getClass().getSimpleName() + "/" + t.getId());
			throw new UnsupportedOperationException(message);
		}
	}

	DataTask dequeue() {
		DataTask t = innerDequeue();
		allTasks.remove(t);
		return t;
	}

	// 释放当前流任务，使下一个流任务可以出队
	void release(DataTask t) {
		if (current == t) {
			current = null;
		}
	}

	private DataTask innerDequeue() {
		if (current == null && !streamTasks.isEmpty() && streamTasks.top().isResumeable()) {
			return (current = streamTasks.pop());
		} else if (!otherTasks.isEmpty()) {
			return otherTasks.pop();
		} else {
			return null;
		}
	}
}
