// Stand-in for the platform: a logger interface.
package kd.bos.logging;

public interface Log {

	void info(String message);

	void warn(String message);

	void warn(String message, Throwable e);

	void error(String message);

	void error(String message, Throwable e);
}
