// Stand-in for the platform: the lock key a data-copy run over pushed data holds (taken from the run's params).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

public class DataCopyParam {
	public static final String PUSHED_DATA_LOCK = "pushed_data_lock";

	public static String getPushedDataLock(Map<String, Object> params) {
		Object key = params == null ? null : params.get(PUSHED_DATA_LOCK);
		return key == null || key.toString().trim().isEmpty() ? null : key.toString();
	}
}
