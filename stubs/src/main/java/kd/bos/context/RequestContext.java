// Stand-in for the platform: the current request of a thread (inherited by threads it starts), carrying the user id.
package kd.bos.context;

public class RequestContext {
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
	private final long userId;

	private RequestContext(long userId) {
		this.userId = userId;
	}

	/** Makes userId the current user of this thread (and of threads it starts afterwards). */
	public static RequestContext create(long userId) {
		RequestContext ctx = new RequestContext(userId);
		CURRENT.set(ctx);
		return ctx;
	}

	/** The current request; a thread that was given none has user 0 (no user). */
	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		return ctx == null ? new RequestContext(0) : ctx;
	}

	public long getCurrUserId() {
		return userId;
	}

	public long getUserId() {
		return userId;
	}
}
