// Stand-in for the platform: writes messages (as JSON text) to an in-process MQ topic, a batch at a time.
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.mq.MQueue;
import kd.isc.iscb.util.misc.Json;

public class MQueueWriter implements AutoCloseable {
	private final Param param;
	private final List<Map<String, Object>> buffer = new ArrayList<>();

	public interface Param {
		long getTopicId();

		int getBatchSize();
	}

	public MQueueWriter(Param param) {
		this.param = param;
	}

	public void write(Map<String, Object> message) {
		buffer.add(message);
		if (buffer.size() >= Math.max(1, param.getBatchSize())) {
			flush();
		}
	}

	private void flush() {
		for (Map<String, Object> message : buffer) {
			MQueue.publish(param.getTopicId(), Json.toString(message).getBytes(StandardCharsets.UTF_8));
		}
		buffer.clear();
	}

	@Override
	public void close() {
		flush();
	}
}
