/*
 * Resolves a data flow trigger id to its published DataFlowDefine and hands the real work to
 * DataFlowHelper, DataFlowEngine and DataStream. Methods keyed by trigger id first load the
 * DataFlowTrigger and read getDataFlowId. A value of zero means no published definition exists:
 * getParam and getDataFlowDefineId reject it with an IscBizException, and findEventTriggerInfo
 * returns null. findEventTriggerInfo builds the event binding record for one database link,
 * getParam exposes the event parameter schema, and the other methods create, run or inspect data
 * streams.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 数据流事件启动
 */
public class DataFlowEventStarterImpl implements DataFlowEventStarter {

	/**
	 * Hands the whole record list to DataFlowHelper.start, which submits one job for a single
	 * record and otherwise splits the list into batches; the returned array is what
	 * JobEngine.submit gives back.
	 */
	public long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
		return DataFlowHelper.start(dataFlowTriggerId, list);
	}

	/**
	 * Returns binding info only when the trigger has a definition id above zero and the
	 * definition's connector uses the given dbLinkId; in every other case the result is null.
	 */
	public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
		DataFlowTrigger dataFlowTrigger = DataFlowTrigger.get(dataFlowTriggerId);
		long dataFlowDefineId = dataFlowTrigger.getDataFlowId();
		if (dataFlowDefineId > 0) {

			DataFlowDefine dataFlowDefine= getDataFlowDefine(dataFlowTrigger, dataFlowDefineId);

			// The cast requires the definition's trigger to be a BizEventTrigger; any other
			// trigger type throws ClassCastException here.
			BizEventTrigger trigger = (BizEventTrigger) dataFlowDefine.getTrigger();
			Connector connector = trigger.getConnector();
			if (dbLinkId == connector.getDbLink()) {
				EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
				BizEvent bizEvent = trigger.getEventModel();
				eachTriggerInfo.setEntity(bizEvent.getEntityNumber());
				eachTriggerInfo.setEvents(StringUtil.join(bizEvent.getEvents()));// 这里是平台事件的标识
				// Required fields come from the event's selected fields and are stored on the info
				// as a JSON string.
				Map<String, Object> requires = Util.initRequiresMap(bizEvent.getSelectFields());
				eachTriggerInfo.setRequires(Json.toString(requires));
				// The trigger id is read from the definition, not taken from the dataFlowTriggerId
				// argument.
				eachTriggerInfo.setTriggerId(dataFlowDefine.getDataFlowTriggerId());
				eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.DataFlowTrigger);
				return eachTriggerInfo;
			}
		}
		return null;
	}

	/**
	 * Any Throwable from loading the definition, errors included, is wrapped in an IscBizException
	 * whose message names the trigger, with the original kept as cause.
	 */
	private DataFlowDefine getDataFlowDefine(DataFlowTrigger dataFlowTrigger, long dataFlowDefineId) {
		try {
			return DataFlowDefine.get(dataFlowDefineId);
		} catch (Throwable e) {
			throw new IscBizException(getMessage(dataFlowTrigger), e);// 实际调用则抛出异常
		}
	}


	private String getMessage(DataFlowTrigger dataFlowTrigger) {
		// The %1$s and %2$s placeholders receive the trigger name and number, in that order.
		return String.format(ResManager.loadKDString("数据流启动方案【%1$s(%2$s)】获取数据流定义发生异常：",
				"DataFlowEventStarterImpl_1","isc-iscx-platform-core",
				new Object[0]),dataFlowTrigger.getName(),dataFlowTrigger.getNumber());
	}

	public IscApiParam getParam(long dataFlowTriggerId) {
		DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
		long dataFlowDefineId = task.getDataFlowId();
		if (dataFlowDefineId == 0) {
			String tips = ResManager.loadKDString("您要读取的数据流已发布定义数据在系统中不存在，可能已经被删除。可以通过启用数据流启动方案重新生成数据流已发布定义。",
					"DataFlowEventStarterImpl_0","isc-iscb-platform-core",
					new Object[0]);
			throw new IscBizException(tips);
		}
		DataFlowDefine flow = DataFlowDefine.get(dataFlowDefineId);
		StructSchema schema = flow.getEventModel().getParams().getDataType();
		// Each schema field is copied with its name, type, label, multiplicity and required flag;
		// the last constructor argument is always null.
		List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(schema.fieldCount());
		for (Field f : schema.getFields()) {
			IscApiParam.Field field = new IscApiParam.Field(f.getName(), f.getTypeDef(), f.getLabel(), f.isMultiple(), f.isRequired(), null);
			fields.add(field);
		}
		return new IscApiParam(fields);
	}

	public DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params) {
		DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
		// Unlike getParam, this path does not check the definition id for zero before loading it.
		DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
		return DataFlowEngine.createDataStream(flow, params);
	}

	public Map<String, Object> getDataFlowState(DynamicObject info) {
		return DataStream.getState(info);
	}

	public Map<String, Object> executeDataStream(DynamicObject info) {
		return DataFlowHelper.execute(info);
	}

	/**
	 * Returns the published definition id and throws, naming the trigger's name and number, when
	 * that id is zero.
	 */
	public long getDataFlowDefineId(long dataFlowTriggerId) {
		DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
		long dataFlowDefineId = task.getDataFlowId();
		if (dataFlowDefineId == 0) {
			String tips = String.format(ResManager.loadKDString("对应数据流启动方案：%1$s（%2$s）的已发布定义数据在系统中不存在，请先通过启用数据流启动方案重新生成数据流已发布定义。",
					"DataFlowEventStarterImpl_2","isc-iscb-platform-core",
					new Object[0]),task.getName(),task.getNumber());
			throw new IscBizException(tips);
		}
		return dataFlowDefineId;
	}
}
