// Stand-in for the platform: a background job the in-process job engine stores (type, title, param, owner) and runs.
package kd.isc.iscb.platform.core.job;

import java.util.Date;

public interface Job extends Runnable {

	String getParam();

	String getTitle();

	boolean isLightTask();

	int getPriority();

	Date getStartTime();

	JobFactory getFactory();

	long getOwnerId();

	long getMutex();

	Progress getRealtimeProgress();

	String getJobSummary();

	@Override
	void run();

	class Progress {
		private final int total;
		private final int complete;
		private final String description;

		public Progress(int total, int complete, String description) {
			this.total = total;
			this.complete = complete;
			this.description = description;
		}
	}
}
