/*
 * Models a manual event that gets its data by running a data query, loaded by the id in the
 * data_provider entry of details. Parameters and output are the query's input and output models.
 * isDataPulling is true and the metadata is an empty map. createTrigger builds a
 * ManualEventTrigger from the connector, this event and the start node, without the trigger id or
 * priority. Breakpoint hooks are passed on to the query when it implements DebuggerAction.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.ManualEventTrigger;

/**
 * 手工事件模型，通过数据查询拉取数据。
 */
public final class ManualEvent extends AbstractEventModel implements DebuggerAction {

	private AbstractDataQuery query;

	/**
	 * The constructor is private, so instances come only from ManualEventParser.
	 */
	private ManualEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		Map<String, Object> data_provider = (Map<String, Object>) details.get("data_provider");
		// The cast expects the cached resource to be an AbstractDataQuery. Any other type fails
		// with ClassCastException.
		this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class,
				D.l(data_provider.get("id")));
	}

	public AbstractDataQuery getQuery() {
		return query;
	}

	@Override
	public AbstractDataModel getParams() {
		return query.getInput();
	}

	@Override
	public AbstractDataModel getOutput() {
		return query.getOutput();
	}

	@Override
	public boolean isDataPulling() {
		return true;
	}

	@Override
	public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId,
			int priority) {
		return new ManualEventTrigger(connector, this, startNodeId);
	}

	@Override
	public Map<String, Object> getMetaData() {
		// Collections.emptyMap is immutable, so callers cannot add entries to this metadata.
		return Collections.emptyMap();
	}

	public final static class ManualEventParser extends ResourceType {

		public ManualEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ManualEvent(id, number, name, this, details);
		}

	}

	@Override
	public void onAttachBreakpoint() {
		// A query that does not implement DebuggerAction is skipped without notice.
		if (query instanceof DebuggerAction)
			((DebuggerAction) query).onAttachBreakpoint();
	}

	@Override
	public void onDetachBreakpoint() {
		if (query instanceof DebuggerAction)
			((DebuggerAction) query).onDetachBreakpoint();
	}
}
