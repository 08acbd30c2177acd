/*
 * Immutable value handed to the MQ queue writer. Both fields are fixed at construction and
 * returned unchanged, so a different topic or batch size needs a new instance.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.platform.core.dc.e.MQueueWriter;

/**
 * MQ writer parameters of a start/end message of a data stream: the topic and how many messages
 * are sent together.
 */
public class TriggerMessageParam implements MQueueWriter.Param {
	private final long topicId;
	private final int batchSize;

	public TriggerMessageParam(long topicId, int batchSize) {
		this.topicId = topicId;
		this.batchSize = batchSize;
	}

	@Override
	public long getTopicId() {
		return topicId;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}
}
