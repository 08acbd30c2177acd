// Stand-in for the platform: script function bizQuery(entity, fields[, filters]) running an entity query over the script's "$src" connection.
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BizQueryFunction implements NativeFunction {

	@Override
	public String name() {
		return "bizQuery";
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) Util.get(ctx, "$src");
		Map<String, Object> required = new LinkedHashMap<>();
		Object fields = args.length > 1 ? args[1] : null;
		for (Object f : fields instanceof List ? (List<Object>) fields : fields == null ? new ArrayList<>() : List.of(D.s(fields).split(","))) {
			required.put(D.s(f).trim(), 1);
		}
		List<Map<String, Object>> filters = args.length > 2 && args[2] instanceof List ? (List<Map<String, Object>>) args[2] : new ArrayList<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		try (ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, D.s(args[0]), required, filters, new ArrayList<>())) {
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
			}
		}
		return rows;
	}
}
