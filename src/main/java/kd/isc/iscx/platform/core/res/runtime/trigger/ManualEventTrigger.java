/*
 * Trigger for on-demand runs. enable and disable are empty, and createFirstTask returns a
 * StreamTask that reads the event's query through the stored connector and continues at
 * startNodeId with the given params.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

/**
 * Starts a data flow on demand. Each stream reads the rows of the event's query from the connector;
 * nothing is registered on enable.
 */
public class ManualEventTrigger implements DataStreamTrigger {
	private Connector c;
	private ManualEvent event;
	private String startNodeId;

	public ManualEventTrigger(Connector c, ManualEvent event, String startNodeId) {
		this.c = c;
		this.event = event;
		this.startNodeId = startNodeId;
	}

	@Override
	public ManualEvent getEventModel() {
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
		// Unlike the API and MQ triggers, this trigger does not add to the stream's total count
		// here.
		return new StreamTask(stream, startNodeId, event.getQuery(), c, params);
	}
}
