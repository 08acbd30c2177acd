// Stand-in for the platform: the platform's message service; logs each message and keeps it for the host to list.
package kd.isc.iscb.platform.core.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class PlatformMessage {
	private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();

	public static void send(String type, String title, String content, List<String> receivers) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("title", title);
		m.put("content", content);
		m.put("receivers", receivers);
		m.put("time", System.currentTimeMillis());
		SENT.add(m);
		Logger.getLogger(PlatformMessage.class.getName()).info("[" + type + "] " + title + ": " + content + " -> " + receivers);
	}

	public static List<Map<String, Object>> list() {
		return new ArrayList<>(SENT);
	}
}
