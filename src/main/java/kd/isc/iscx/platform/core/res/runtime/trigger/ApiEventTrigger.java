/*
 * Trigger for API-started data flows. enable and disable are empty. Each call of createFirstTask
 * counts one more fiber in the stream's total and returns a FiberTask that starts at startNodeId
 * with the event's parameter definitions and the given record.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Starts a data flow with the records posted to its API (DataFlowEventStarter); each record becomes
 * one fiber at startNodeId. The API is served for every trigger, so enable registers nothing.
 */
public class ApiEventTrigger implements DataStreamTrigger {
	private ApiEvent event;
	private String startNodeId;

	public ApiEventTrigger(ApiEvent event, long dataFlowTriggerId, String startNodeId) {
		this.event = event;
		this.startNodeId = startNodeId;
	}

	@Override
	public ApiEvent getEventModel() {
		return event;
	}

	@Override
	public void enable() {
	}

	@Override
	public void disable() {
	}

	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		// Counted here, once per record, because DataStream.start calls this method for each
		// record of a list.
		stream.getCounter().incTotalCount();
		return new FiberTask(stream, startNodeId, event.getParams(), params);
	}
}
