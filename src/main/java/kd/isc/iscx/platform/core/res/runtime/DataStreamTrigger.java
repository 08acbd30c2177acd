/*
 * Starts a flow's data streams from its start event: it gives the event model, binds or unbinds
 * the event source, and creates the first task of a new stream from its parameters.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * Starts data streams of a flow from its start event: enable/disable bind or unbind the event
 * source, createFirstTask gives the first task of a new stream.
 */
public interface DataStreamTrigger {

	AbstractEventModel getEventModel();

	void enable();

	void disable();

	DataTask createFirstTask(DataStream stream, Map<String, Object> params);
}
