// Stand-in for the platform: script function query_data_set(sql[, params]) reading rows from the script's "$src" database connection.
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryDataSet implements NativeFunction {

	@Override
	public String name() {
		return "query_data_set";
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object call(ScriptContext ctx, Object[] args) {
		List<Object> params = args.length > 1 && args[1] instanceof List ? (List<Object>) args[1] : new ArrayList<>();
		return new ServiceInvoker((ConnectionWrapper) Util.get(ctx, "$src"), null).query(D.s(args[0]), params);
	}
}
