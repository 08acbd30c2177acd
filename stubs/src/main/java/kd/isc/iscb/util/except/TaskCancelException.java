// Stand-in for the platform: an unchecked signal that a task was cancelled.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}
}
