/*
 * Data query whose rows come from a user script, compiled once when the resource is parsed. The
 * compile-time context holds placeholder references for $src and params, plus the declared
 * dependencies. Each invoke builds a fresh runtime context holding the source connection,
 * parameters, buffer size, stream context and helper functions, then evaluates the script. A
 * Collection or ObjectReader result is adapted and wrapped in an ObjectReaderWrapper typed by the
 * output model. The debugger hooks attach and detach breakpoints on the compiled program.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.QueryDataSet;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public class ScriptQuery extends AbstractDataQuery implements DebuggerAction {
	public static class ScriptQueryParser extends ResourceType {
		public ScriptQueryParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptQuery(id, number, name, this, details);
		}
	}

	private Script script;

	private ScriptQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		Map<String, Object> ctx = createContext(details);
		// Compiling in the constructor means each invoke only evaluates the already compiled
		// script.
		this.script = Script.compile(D.s(details.get("script_tag")), ctx);
	}

	private Map<String, Object> createContext(Map<String, Object> details) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Reference placeholders let the script name $src and params at compile time, even though
		// their real values are bound only in invoke.
		ctx.put("$src", Reference.create("$src"));
		ctx.put("params", Reference.create("params"));
		FunctionUtil.appendDepends(ctx, details);
		return ctx;
	}

	public Script getScript() {
		return script;
	}

	@Override
	public ObjectReader<Map<String, Object>> invoke(DataStream stream, ConnectionWrapper src, Map<String, Object> params, int bufferSize) {
		// A new map is built on each call, so separate invocations never share script variables.
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Stream context entries go in first, so any of them that share a name with a later put
		// are overwritten.
		DataTaskUtil.appendStreamContext(stream, ctx);
		ctx.put("$src", src);
		ctx.put("$service", new ServiceInvoker(src, null));
		ctx.put("params", params);
		ctx.put("$bufferSize", bufferSize);
		ctx.put("bizQuery", new BizQueryFunction());

		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		ctx.put("query_data_set", new QueryDataSet());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		OpenAPIToolKit openAPIToolKit = new OpenAPIToolKit();
		// The toolkit is registered under whatever name it reports, not under a fixed key.
		ctx.put(openAPIToolKit.name(), openAPIToolKit);

		Object result = script.eval(ctx);
		ObjectReader<? extends Map<String, Object>> reader = toReader(result);
		// The total count is taken from the adapted reader, and the literal "<script>" is passed
		// as the wrapper's label.
		return new ObjectReaderWrapper(reader.getTotalCount(), reader, getOutput().getDataType(), "<script>");
	}

	private ObjectReader<? extends Map<String, Object>> toReader(Object result) {
		// A null result fails both instanceof checks and reaches the null branch; any other type
		// that is neither a Collection nor an ObjectReader gets an error naming its class.
		if (result instanceof Collection) {
			return (ObjectReader) new ListAsReader((Collection) result);
		}
		if (result instanceof ObjectReader) {
			return (ObjectReader<? extends Map<String, Object>>) result;
		}
		if (result == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("脚本查询的返回结果是空值（null）。", "ScriptQuery_0", "isc-iscx-platform-core", new Object[0]));
		}
		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("脚本查询的返回结果应该是List 或 Streaming, 当前返回类型为:%s", "ScriptQuery_2", "isc-iscx-platform-core", new Object[0]), result.getClass().getName()));
	}

	@Override
	public void onAttachBreakpoint() {
		// Breakpoints are attached to the program compiled in the constructor.
		InlineScriptDebuggerAction.onAttachBreakpoint(script.getProgram());
	}

	@Override
	public void onDetachBreakpoint() {
		InlineScriptDebuggerAction.onDetachBreakpoint(script.getProgram());
	}
}
