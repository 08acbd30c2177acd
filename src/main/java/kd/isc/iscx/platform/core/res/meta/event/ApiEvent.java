/*
 * Models an API event whose single data model serves as both its parameters and its output. The
 * constructor fetches that model through CacheableObjectManager using the id in details, and reads
 * the is_array and is_public flags. getMetaData writes these three values back out in a fixed
 * order. The event never pulls data and declares no source system. Its trigger is an
 * ApiEventTrigger, which is built without the connector or the priority.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.ApiEventTrigger;

/**
 * 接口事件模型
 */
public class ApiEvent extends AbstractEventModel implements DebuggerAction {

	private AbstractDataModel data_model;
	private boolean is_public;
	private boolean is_array;

	protected ApiEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// details must hold a data_model map with an id. If the entry is missing, the next line
		// throws NullPointerException.
		Map<String, Object> data_model = (Map<String, Object>) details.get("data_model");
		this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class,
				D.l(data_model.get("id")));
		this.is_array = D.x(details.get("is_array"));
		this.is_public = D.x(details.get("is_public"));
	}

	public AbstractDataModel getDataModel() {
		return data_model;
	}

	public boolean isPublic() {
		return is_public;
	}

	public boolean isArray() {
		return is_array;
	}

	@Override
	public Map<String, Object> getMetaData() {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("is_public", is_public);
		meta.put("is_array", is_array);
		// Only the model's id is stored, so the metadata refers to the model instead of embedding
		// it.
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
		return null;
	}

	@Override
	public DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId,
			int priority) {
		return new ApiEventTrigger(this, dataFlowTriggerId, startNodeId);
	}

	public final static class ApiEventParser extends ResourceType {

		public ApiEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ApiEvent(id, number, name, this, details);
		}

		/**
		 * The API event type is reported as extensible.
		 */
		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	/**
	 * Both breakpoint hooks are empty because this event holds no script.
	 */
	@Override
	public void onAttachBreakpoint() {
	}

	@Override
	public void onDetachBreakpoint() {
	}
}
