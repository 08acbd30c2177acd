/*
 * Defines the filter resource of a data flow. The constructor resolves the input and output
 * models, compiles the condition script and reads whether an external connection is needed. build
 * checks that a $connection connector exists when one is required and attaches a
 * DataFilterApplication to the node. requiredConnectors declares that same slot. test runs the
 * condition through the application on one mock row, and isPassed turns the script result into
 * pass or fail.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

/**
 * Filter node: the condition script (details "script_tag") sees the input row as $data and, when
 * "connection_required" is set, the "$connection" system as $connection. A false result stops the fiber.
 * Without an "output" model the output is the input model.
 */
public class DataFilter extends Resource implements DataHandler {

	private final AbstractDataModel input;
	private final AbstractDataModel output;
	private final Script condition;
	private final boolean connectionRequired;

	public static class DataFilterParser extends ResourceType {

		public DataFilterParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFilter(id, number, name, this, details);
		}
	}

	protected DataFilter(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		long in = D.l(ResourceUtil.getValue(details, "input", "id"));
		long out = D.l(ResourceUtil.getValue(details, "output", "id"));
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, in);
		// An output id of 0 makes the output the input model.
		this.output = out == 0 ? input : (AbstractDataModel) CacheableObjectManager.get(Resource.class, out);
		String script = D.s(details.get("script_tag"));
		// A missing script fails the construction with a business exception naming the resource.
		if (script == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("数据过滤“%s”缺少过滤条件。", "DataFilter_0", "isc-iscx-platform-core"), name));
		}
		// Compiled once here and shared by every application built from this resource.
		this.condition = Script.compile(script);
		this.connectionRequired = D.x(details.get("connection_required"));
	}

	public Script getCondition() {
		return condition;
	}

	public boolean isConnectionRequired() {
		return connectionRequired;
	}

	@Override
	public AbstractDataModel getInput() {
		return input;
	}

	@Override
	public AbstractDataModel getOutput() {
		return output;
	}

	@Override
	public boolean isFiberTerminal() {
		// Always false: the filter is never the terminal node of a fiber.
		return false;
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		// Read even when not required, so the application may receive a null connector.
		Connector connector = connectors.get("$connection");
		if (connectionRequired && connector == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据过滤“%s”需要访问外部系统，请修改数据流设置连接器。",
					"DataFilter_3", "isc-iscx-platform-core"), this));
		}
		node.biz(new DataFilterApplication(connector, this));
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		if (!connectionRequired) {
			return Collections.emptyList();
		}
		// Declares the $connection slot under this resource's scope name, the same key that build
		// and test read.
		return Collections.singletonList(new SystemInfo("$connection", getScopeName(),
				ResManager.loadKDString("外部系统", "DataFilter_2", "isc-iscx-platform-core")));
	}

	@Override
	public boolean supportsTest() {
		return true;
	}

	/**
	 * Test run over one input row: the row comes back, marked ignored when the condition is false.
	 */
	@Override
	public Object test(Object input, Map<String, Connector> connectors) {
		// The raw test input is cast to a map and passed to MockTestUtil together with the input
		// model to build the row.
		Map<String, Object> data = MockTestUtil.getInputsForMap(getInput(), (Map<String, Object>) input);
		// Uses the same application as a real run, so test and runtime evaluate the condition
		// alike; the connector may be null when none was configured.
		Object result = new DataFilterApplication(connectors.get("$connection"), this).innerEvalFilter(data);
		if (!isPassed(result)) {
			data.put(StopOnIgnored.IGNORED, Boolean.TRUE);
		}
		// The row comes back whether or not it passed, and the ignored mark is the only sign that
		// the condition failed.
		return data;
	}

	static boolean isPassed(Object result) {
		// Only a Boolean decides; e.g. a script returning 1 or "true" is rejected with an
		// exception rather than converted.
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("数据过滤脚本必须返回true/false，当前返回值是：%s",
				"DataFilterApplication_1", "isc-iscx-platform-core"), result));
	}
}
