// Stand-in for the platform: the time a postponed data-copy job is run again.
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

public class DataCopyThread {
	private static final long RETRY_DELAY_MILLIS = 5000;

	public static Timestamp nextScheduleTime() {
		return new Timestamp(System.currentTimeMillis() + RETRY_DELAY_MILLIS);
	}
}
