// Stand-in for the platform: a background task the schedule manager runs after a delay.
package kd.isc.iscb.platform.core.task;

public interface DaemonTask extends Task {
}
