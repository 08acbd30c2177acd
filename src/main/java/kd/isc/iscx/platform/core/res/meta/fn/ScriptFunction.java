/*
 * Builds a callable function from resource details: the constructor turns the "inputs" and
 * "outputs" entries into read-only field lists and compiles "script_tag" once. Each invoke then
 * builds a fresh context, binds the positional arguments to the input field names and evaluates
 * that shared script. ScriptFunctionParser is the ResourceType that builds these from parsed
 * details.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * Function whose body is a script (details "script_tag"): the arguments are bound to the names of details "inputs"
 * (field, data_type, label, is_multiple, is_required) in order, the connection, if any, to "$connection".
 */
public class ScriptFunction extends AbstractFunction {
	private final List<IscApiParam.Field> inputs;
	private final List<IscApiParam.Field> outputs;
	/**
	 * Read from "connection_required" and reported by requiresConnector, which lets callers know
	 * whether a connection must be supplied.
	 */
	private final boolean connectionRequired;
	private final Script script;

	private ScriptFunction(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.inputs = toFields(details.get("inputs"));
		this.outputs = toFields(details.get("outputs"));
		this.connectionRequired = D.x(details.get("connection_required"));
		this.script = Script.compile(D.s(details.get("script_tag")));
	}

	@SuppressWarnings("unchecked")
	private static List<IscApiParam.Field> toFields(Object items) {
		if (!(items instanceof List)) {
			return Collections.emptyList();
		}
		List<IscApiParam.Field> fields = new ArrayList<>();
		for (Map<String, Object> item : (List<Map<String, Object>>) items) {
			fields.add(new IscApiParam.Field(D.s(item.get("field")), D.s(item.get("data_type")), D.s(item.get("label")),
					D.x(item.get("is_multiple")), D.x(item.get("is_required")), null));
		}
		// Wrapped read-only because getInputs and getOutputs hand this same list to callers.
		return Collections.unmodifiableList(fields);
	}

	@Override
	public boolean requiresConnector() {
		return connectionRequired;
	}

	@Override
	public Object invoke(ConnectionWrapper connection, Object[] args) {
		Map<String, Object> ctx = new HashMap<>();
		// Binding stops at the shorter of the two: with 3 args and 2 inputs the third arg is
		// dropped; with 1 arg and 2 inputs the second name stays unbound. Duplicate field names
		// keep the later argument.
		for (int i = 0; i < args.length && i < inputs.size(); i++) {
			ctx.put(inputs.get(i).getName(), args[i]);
		}
		// "$connection" is present only when a connection is passed, so a script can test for it.
		if (connection != null) {
			ctx.put("$connection", connection);
		}
		return script.eval(ctx);
	}

	@Override
	public List<IscApiParam.Field> getInputs() {
		return inputs;
	}

	@Override
	public List<IscApiParam.Field> getOutputs() {
		return outputs;
	}

	public static class ScriptFunctionParser extends ResourceType {
		public ScriptFunctionParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptFunction(id, number, name, this, details);
		}
	}
}
