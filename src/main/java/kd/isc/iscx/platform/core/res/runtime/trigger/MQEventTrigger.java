/*
 * On enable, subscribes the trigger to its event's MQ topic, and on disable unsubscribes it, both
 * under the same consumer key. A received message body is decoded and passed to the event script,
 * and the resulting records start the data flow trigger through DataFlowHelper. createFirstTask
 * then yields one fiber per record, each counted in the stream's total.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.mq.MQueue;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.event.MQueueEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Listens on the MQ topic named by the event. Each message is decoded with the event's charset and
 * turned into records by the event's script (variable "$message"); the records start streams of the
 * data flow trigger, one fiber per record.
 */
public class MQEventTrigger implements DataStreamTrigger {
	private MQueueEvent event;
	private long dataFlowTriggerId;
	private String startNodeId;

	public MQEventTrigger(MQueueEvent event, Connector c, long dataFlowTriggerId, String startNodeId) {
		this.event = event;
		this.dataFlowTriggerId = dataFlowTriggerId;
		this.startNodeId = startNodeId;
	}

	@Override
	public MQueueEvent getEventModel() {
		return event;
	}

	@Override
	public void enable() {
		// The topic id is looked up from the event's topic number on every enable and disable, so
		// both resolve the same topic as long as that number is unchanged.
		MQueue.subscribe(MQueue.getTopicId(event.getMQTopicNumber()), consumerKey(), this::onMessage);
	}

	@Override
	public void disable() {
		MQueue.unsubscribe(MQueue.getTopicId(event.getMQTopicNumber()), consumerKey());
	}

	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		stream.getCounter().incTotalCount();
		return new FiberTask(stream, startNodeId, event.getParams(), params);
	}

	private String consumerKey() {
		// One consumer per data flow trigger id, so disable removes exactly the subscription that
		// enable created.
		return "iscx_data_flow_trigger:" + dataFlowTriggerId;
	}

	private void onMessage(byte[] body) {
		List<Map<String, Object>> records = toRecords(body);
		// A message that yields no records starts nothing.
		if (!records.isEmpty()) {
			DataFlowHelper.start(dataFlowTriggerId, records);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> toRecords(byte[] body) {
		String charset = event.getCharset();
		// An empty charset falls back to UTF-8; an unknown charset name makes Charset.forName
		// throw.
		String text = new String(body, StringUtil.isEmpty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset));
		Map<String, Object> ctx = new HashMap<>(2);
		ctx.put("$message", text);
		Object result = event.getScript().eval(ctx);
		// A null script result drops the message without an error.
		if (result == null) {
			return Collections.emptyList();
		}
		// For an array event the result must be a collection. For example, [{"a":1},{"a":2}] gives
		// two records, while a null or non-map element throws in asRecord.
		if (event.isArray() && result instanceof Collection) {
			List<Map<String, Object>> records = new ArrayList<>();
			for (Object o : (Collection<Object>) result) {
				records.add(asRecord(o));
			}
			return records;
		}
		if (!event.isArray()) {
			// A non-array event always gives exactly one record, so a list returned here fails in
			// asRecord because it is not a map.
			return Collections.singletonList(asRecord(result));
		}
		throw new IscBizException(String.format(ResManager.loadKDString("MQ事件“%s”的脚本应返回数组，实际返回：%s",
				"MQEventTrigger_0", "isc-iscx-platform-core"), event, result.getClass().getName()));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> asRecord(Object o) {
		if (o instanceof Map) {
			// The script's map is used as the record itself, without copying.
			return (Map<String, Object>) o;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("MQ事件“%s”的脚本应返回对象，实际返回：%s",
				"MQEventTrigger_1", "isc-iscx-platform-core"), event, o == null ? "null" : o.getClass().getName()));
	}
}
