/*
 * Models a message-queue event whose data model serves as both parameters and output. The
 * constructor loads the model by id through CacheableObjectManager and reads charset and is_array.
 * It compiles the script from script_tag and keeps the separate script value as a remark.
 * getSystemInfo declares a "$mq" slot whose name and title use the same localized label.
 * createTrigger hands this event and the connector to an MQEventTrigger. The topic number is
 * simply the resource number.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.MQEventTrigger;

/**
 * MQ消息队列事件模型
 */
public class MQueueEvent extends AbstractEventModel implements DebuggerAction {

	private AbstractDataModel data_model;
	private String charset;
	private boolean is_array;
	private Script script;
	private String script_text;
	private String script_remark;

	protected MQueueEvent(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		Map<String, Object> data_model = (Map<String, Object>) details.get("data_model");
		this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class,
				D.l(data_model.get("id")));
		this.charset = D.s(details.get("charset"));
		this.is_array = D.x(details.get("is_array"));
		// The executed text comes from script_tag, while the script key only fills script_remark.
		// getMetaData later exposes script_text under the key "script".
		this.script_text = D.s(details.get("script_tag"));
		this.script_remark = D.s(details.get("script"));
		// Compiled once here and returned by getScript on every call.
		this.script = Script.compile(script_text);
	}

	public String getMQTopicNumber() {
		return getNumber();
	}

	public AbstractDataModel getDataModel() {
		return data_model;
	}

	public String getCharset() {
		return charset;
	}

	public Script getScript() {
		return script;
	}

	public boolean isArray() {
		return is_array;
	}

	public String getScriptRemark() {
		return script_remark;
	}

	public String getScriptText() {
		return script_text;
	}

	@Override
	public Map<String, Object> getMetaData() {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("script", script_text);
		meta.put("is_array", is_array);
		meta.put("charset", charset);
		// The metadata holds only the model's id, and the keys are ordered script, is_array,
		// charset, data_model.
		meta.put("data_model", data_model.getId());
		return meta;
	}

	@Override
	public AbstractDataModel getParams() {
		return data_model;
	}

	@Override
	public AbstractDataModel getOutput() {
		return data_model;
	}

	@Override
	public boolean isDataPulling() {
		return false;
	}

	@Override
	public final SystemInfo getSystemInfo() {
		String mq = ResManager.loadKDString("MQ服务", "MQueueEvent_0", "isc-iscx-platform-core");
		return new SystemInfo("$mq", mq, mq);
	}

	@Override
	public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId,
			int priority) {
		return new MQEventTrigger(this, connector, data_flow_trigger_id, startNodeId);
	}

	public final static class MQueueEventParser extends ResourceType {

		public MQueueEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new MQueueEvent(id, number, name, this, details);
		}

		/**
		 * Unlike the API and business event types, this type reports itself as not extensible.
		 */
		@Override
		public boolean isExtensible() {
			return false;
		}
	}

	/**
	 * Both hooks are empty, so attaching a breakpoint does not reach the compiled script.
	 */
	@Override
	public void onAttachBreakpoint() {
	}

	@Override
	public void onDetachBreakpoint() {
	}
}
