// Stand-in for the platform: hands out loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		final Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			@Override
			public void warn(String message, Throwable e) {
				logger.log(Level.WARNING, message, e);
			}
		};
	}
}
