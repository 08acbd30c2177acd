// Stand-in for the platform: a job record kept by the job engine (type, title, param, owner, run time, user).
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;

public class JobInfo {
	private final long id;
	private final String type;
	private final String title;
	private final String param;
	private final long ownerId;
	private final long mutex;
	private final long userId;
	volatile long runAt;
	int cronEpoch = -1;

	JobInfo(long id, String type, String title, String param, long ownerId, long mutex, long runAt, long userId) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.param = param;
		this.ownerId = ownerId;
		this.mutex = mutex;
		this.runAt = runAt;
		this.userId = userId;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getParam() {
		return param;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public long getMutex() {
		return mutex;
	}

	public long getUserId() {
		return userId;
	}

	public Timestamp getRunTime() {
		return new Timestamp(runAt);
	}
}
