// Stand-in for the platform: script function invoke_api(webApiId, body[, headers, queryParams]) calling a web API over the script's "$src" link.
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeAPI implements NativeFunction {

	@Override
	public String name() {
		return "invoke_api";
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object call(ScriptContext ctx, Object[] args) {
		WebApi api = WebApi.get(D.l(args[0]));
		Object body = args.length > 1 ? args[1] : null;
		Map<String, Object> headers = args.length > 2 ? (Map<String, Object>) args[2] : new HashMap<>();
		Map<String, Object> params = args.length > 3 ? (Map<String, Object>) args[3] : new HashMap<>();
		ConnectionWrapper cn = (ConnectionWrapper) Util.get(ctx, "$src");
		if (body instanceof List) {
			return WebApiDispatcher.executeBatchWithConnection(api, (List<Map<String, Object>>) body, headers, params, cn);
		}
		return WebApiDispatcher.executeWithConnection(api, body == null ? new HashMap<>() : (Map<String, Object>) body, headers, params, cn);
	}
}
