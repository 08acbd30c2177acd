/*
 * Models a business event on an entity, configured from the details map. The settings are the
 * entity number and data model, comma-separated event names, selected fields, filters, batch size
 * and a client filter log level. The constructor also builds a metadata map from these values
 * once, and getMetaData returns that map as it is. The entity's data model serves as both
 * parameters and output, and the event does not pull data. createTrigger passes the connector and
 * this event to a BizEventTrigger.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;

public class BizEvent extends AbstractEventModel {

	private String eventStr;
	private List<Map<String, Object>> selectFields;
	private List<Map<String, Object>> filters;
	/**
	 * Package-private, unlike the other fields. It is set from client_filter_log_level in the
	 * constructor.
	 */
	LoggerLevelEnum logLevel;
	private int batchSize;
	private AbstractDataModel dataModel;
	private String entityNumber;
	private Map<String, Object> metaData;

	@SuppressWarnings("unchecked")
	protected BizEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		Map<String, Object> entity = (Map<String, Object>) details.get("entity");
		this.entityNumber = D.s(entity.get("number"));
		this.dataModel = (AbstractDataModel) CacheableObjectManager.get(Resource.class,
				D.l(entity.get("id")));
		this.eventStr = D.s(details.get("event"));
		this.selectFields = (List<Map<String, Object>>) details.get("select_fields");
		this.batchSize = D.i(details.get("batch_size"));
		this.filters = (List<Map<String, Object>>) details.get("filters");
		// Falls back to "DEFAULT" only when the key is absent. A key present with a null value
		// makes valueOf throw NullPointerException. A string that names no enum constant makes it
		// throw IllegalArgumentException.
		this.logLevel = LoggerLevelEnum
				.valueOf((String) details.getOrDefault("client_filter_log_level", "DEFAULT"));

		// Built once and handed out directly by getMetaData, so every caller sees the same map.
		// selectFields and filters are stored as the same list objects that came from details.
		metaData = new HashMap<>(8);
		metaData.put("entityId", entity.get("id"));
		metaData.put("entityNumber", this.entityNumber);
		metaData.put("entityName", entity.get("name"));
		metaData.put("eventStr", this.eventStr);
		metaData.put("selectFields", this.selectFields);
		metaData.put("batchSize", this.batchSize);
		metaData.put("filters", this.filters);
		metaData.put("logLevel", this.logLevel);
	}

	@Override
	public Map<String, Object> getMetaData() {
		return this.metaData;
	}

	@Override
	public AbstractDataModel getParams() {
		return dataModel;
	}

	@Override
	public AbstractDataModel getOutput() {
		return dataModel;
	}

	@Override
	public boolean isDataPulling() {
		return false;
	}

	public String[] getEvents() {
		// Splits on commas without trimming, so "a, b" yields "a" and " b". A null string gives an
		// empty array, but an empty string gives one empty element.
		return eventStr == null ? new String[0] : eventStr.split(",");
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public List<Map<String, Object>> getSelectFields() {
		// Returns a read-only view. A null select_fields makes this throw NullPointerException,
		// whereas getFilters handles null.
		return Collections.unmodifiableList(selectFields);
	}

	public int getBatchSize() {
		return batchSize;
	}

	public List<Map<String, Object>> getFilters() {
		// Null filters come back as an empty list. Otherwise the stored list itself is returned,
		// not a copy.
		return null == filters ? Collections.<Map<String, Object>>emptyList() : filters;
	}

	public LoggerLevelEnum getLogLevel() {
		return logLevel;
	}

	@Override
	public DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId,
			int priority) {
		return new BizEventTrigger(connector, this, dataFlowTriggerId, startNodeId);
	}

	public final static class BizEventParser extends ResourceType {

		public BizEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new BizEvent(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

}
