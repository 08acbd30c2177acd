/*
 * Base class for event resources that start data flows. Each subclass supplies its parameter and
 * output data models, a metadata map, and whether it pulls data. It also builds the
 * DataStreamTrigger for a given connector, trigger id, start node and priority. getSystemInfo
 * defaults to a "$src" source-system slot named by the resource's scope, and subclasses may
 * replace it.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;

public abstract class AbstractEventModel extends Resource {

	protected AbstractEventModel(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);
	}

	public SystemInfo getSystemInfo() {
		return new SystemInfo("$src", getScopeName(),
				ResManager.loadKDString("来源系统", "AbstractEventModel_0", "isc-iscx-platform-core"));
	}

	/**
	 * @return 事件元数据
	 */
	public abstract Map<String, Object> getMetaData();

	public abstract AbstractDataModel getParams();

	public abstract AbstractDataModel getOutput();

	public abstract boolean isDataPulling();

	public abstract DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId,
			int priority);

}
