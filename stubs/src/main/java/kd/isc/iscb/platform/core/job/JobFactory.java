// Stand-in for the platform: rebuilds stored jobs of one type and is told when one is cancelled or fails.
package kd.isc.iscb.platform.core.job;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface JobFactory {

	String getType();

	Job restore(String title, String param);

	String getOwnerEntity();

	default void cancel(long id) {
		Logger.getLogger(JobFactory.class.getName()).info("job of " + getType() + " owner " + id + " cancelled");
	}

	default void onError(long ownerId, Throwable e) {
		Logger.getLogger(JobFactory.class.getName()).log(Level.WARNING, "job of " + getType() + " owner " + ownerId + " failed", e);
	}
}
