// Stand-in for the platform: in-process MQ topics (entity isc_mq_topic) keyed by topic id; delivers each published message to the topic's consumers.
package kd.isc.iscb.platform.core.mq;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class MQueue {
	private static final Map<Long, Map<String, Consumer<byte[]>>> CONSUMERS = new ConcurrentHashMap<>();
	private static final Map<Long, List<String>> PUBLISHED = new ConcurrentHashMap<>();

	public static long getTopicId(String topicNumber) {
		DynamicObject topic = BusinessDataServiceHelper.loadSingleFromCache("isc_mq_topic", "id",
				new QFilter[]{new QFilter("number", "=", topicNumber)});
		if (topic == null) {
			throw new IscBizException("MQ topic " + topicNumber + " does not exist.");
		}
		return topic.getLong("id");
	}

	public static void subscribe(long topicId, String consumerKey, Consumer<byte[]> consumer) {
		CONSUMERS.computeIfAbsent(topicId, k -> new ConcurrentHashMap<>()).put(consumerKey, consumer);
	}

	public static void unsubscribe(long topicId, String consumerKey) {
		Map<String, Consumer<byte[]>> consumers = CONSUMERS.get(topicId);
		if (consumers != null) {
			consumers.remove(consumerKey);
		}
	}

	/** Publishes one message; returns how many consumers received it. */
	public static int publish(long topicId, byte[] message) {
		PUBLISHED.computeIfAbsent(topicId, k -> new CopyOnWriteArrayList<>()).add(new String(message, StandardCharsets.UTF_8));
		Map<String, Consumer<byte[]>> consumers = CONSUMERS.getOrDefault(topicId, Collections.emptyMap());
		int n = 0;
		for (Map.Entry<String, Consumer<byte[]>> e : consumers.entrySet()) {
			try {
				e.getValue().accept(message);
				n++;
			} catch (Throwable ex) {
				Logger.getLogger(MQueue.class.getName()).log(Level.WARNING, "consumer " + e.getKey() + " of topic " + topicId + " failed", ex);
			}
		}
		return n;
	}

	public static int publish(String topicNumber, byte[] message) {
		return publish(getTopicId(topicNumber), message);
	}

	/** Messages published to the topic so far (UTF-8 text). */
	public static List<String> getMessages(String topicNumber) {
		return new ArrayList<>(PUBLISHED.getOrDefault(getTopicId(topicNumber), Collections.emptyList()));
	}
}
