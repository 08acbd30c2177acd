// Stand-in for the platform: per-thread task registrations and cancel signals sent to task ids.
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.TaskCancelException;

public class SignalManager {
	private static final ThreadLocal<List<String>> TASKS = ThreadLocal.withInitial(ArrayList::new);
	private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

	public static void registerTask(String taskId) {
		TASKS.get().add(taskId);
	}

	public static void unregisterTask(String taskId) {
		TASKS.get().remove(taskId);
		CANCELLED.remove(taskId);
	}

	public static void sendCancelSignal(String taskId) {
		CANCELLED.add(taskId);
	}

	public static void checkCancelSignal() {
		for (String id : TASKS.get()) {
			if (CANCELLED.contains(id)) {
				throw new TaskCancelException("task " + id + " cancelled");
			}
		}
	}

	public static List<String> currentTasks() {
		return new ArrayList<>(TASKS.get());
	}

	public static void registerOnSubTaskBegin(List<String> tasks) {
		TASKS.set(new ArrayList<>(tasks));
	}

	public static void unregisterOnSubTaskEnd() {
		TASKS.remove();
	}
}
