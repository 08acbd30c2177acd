// Stand-in for the platform: a logger interface.
package kd.bos.logging;

public interface Log {

	/**
	 * The platform's Log also has info, error and debug; only warn is declared here.
	 */
	void warn(String message, Throwable e);
}
