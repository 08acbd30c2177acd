/*
 * Helpers for data tasks: they expose the owning stream to scripts and rebuild saved tasks by
 * their recorded type.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public class DataTaskUtil {

	/**
	 * Scripts see the stream as "$stream"; nothing is added without a stream (test runs).
	 */
	public static void appendStreamContext(DataStream stream, Map<String, Object> ctx) {
		if (stream != null) {
			// getContext is a snapshot, so scripts see the stream's counters as they were when
			// this context was built.
			ctx.put("$stream", stream.getContext());
		}
	}

	/**
	 * Rebuilds a task from the JSON written by DataTask.toJson, whose "type" is the class name.
	 */
	public static DataTask restore(DataStream stream, Map<String, Object> json) {
		// Matches fully qualified class names, so moving or renaming a task class leaves earlier
		// saved contexts unreadable. Any other type, including a missing one, throws.
		String type = D.s(json.get("type"));
		if (FiberTask.class.getName().equals(type)) {
			return new FiberTask(stream, json);
		} else if (StreamTask.class.getName().equals(type)) {
			return new StreamTask(stream, json);
		} else if (BatchTask.class.getName().equals(type)) {
			return new BatchTask(stream, json);
		}
		throw new IllegalArgumentException("Unknown task type: " + type);
	}
}
