// Stand-in for the platform: formats a time for display.
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	public static String getInteTime(Date time, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
		return format.format(time);
	}
}
