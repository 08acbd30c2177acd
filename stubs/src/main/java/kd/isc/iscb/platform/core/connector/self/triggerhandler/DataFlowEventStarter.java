// Stand-in for the platform: the entry the platform's event handlers call to start data flows.
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface DataFlowEventStarter {

	long[] start(long dataFlowTriggerId, List<Map<String, Object>> list);

	EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);

	IscApiParam getParam(long dataFlowTriggerId);

	DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params);

	Map<String, Object> getDataFlowState(DynamicObject info);

	Map<String, Object> executeDataStream(DynamicObject info);

	long getDataFlowDefineId(long dataFlowTriggerId);
}
