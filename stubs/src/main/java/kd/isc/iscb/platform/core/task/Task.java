// Stand-in for the platform: a unit of work with an id, run on a platform thread.
package kd.isc.iscb.platform.core.task;

public interface Task extends Runnable {

	String getId();

	@Override
	void run();
}
