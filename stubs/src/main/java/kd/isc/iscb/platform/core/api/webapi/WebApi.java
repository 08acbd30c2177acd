// Stand-in for the platform: a web-API record (method, path, request-body root type) on a link whose record holds the http base URL.
package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class WebApi {

	private final DynamicObject record;

	private WebApi(DynamicObject record) {
		this.record = record;
	}

	public static WebApi get(long id) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "isc_web_api");
		if (record == null) {
			throw new IscBizException("Web API " + id + " not found.");
		}
		return new WebApi(record);
	}

	public boolean reqBodyRootTypeIsArrays() {
		String type = record.getString("req_body_root_type");
		return type != null && type.toLowerCase().startsWith("array");
	}

	public String getMethod() {
		String m = record.getString("method");
		return m == null ? "POST" : m.toUpperCase();
	}

	public String getPath() {
		String p = record.getString("path");
		return p == null ? "" : p;
	}

	public long getDatabaseLinkId() {
		return record.getLong("database_link_id");
	}

	@Override
	public String toString() {
		return record.getString("number");
	}
}
