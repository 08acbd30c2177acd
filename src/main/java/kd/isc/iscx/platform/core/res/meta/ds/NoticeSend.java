/*
 * Holds a notice resource: the input model, the receivers and the title and content templates, all
 * read once at construction. Each template is parsed into plain text pieces and compiled scripts.
 * At send time both templates are rendered against the caller's context, and the results go to
 * PlatformMessage.send with the notice type name and the receivers.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.message.PlatformMessage;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * 通知发送：数据流结束时按模板生成标题和内容并发送消息。模板中的 &lt;%表达式%&gt; 以脚本在上下文（$data、$flow、$stream）中求值后替换。
 */
public class NoticeSend extends Resource {

	/**
	 * The constant name is what send passes as the message type.
	 */
	public enum NoticeType {
		warning, message
	}

	private AbstractDataModel input;
	private List<Object> title;
	private List<Object> content;
	/**
	 * Receivers in the order of the setting, trimmed, with blank entries dropped; e.g. "a, ,b"
	 * gives [a, b].
	 */
	private List<String> receivers = new ArrayList<String>();

	private NoticeSend(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class,
				D.l(ResourceUtil.getValue(details, "input", "id")));
		this.title = parseTemplate(D.s(details.get("title")));
		this.content = parseTemplate(D.s(details.get("content")));
		String text = D.s(details.get("receivers"));
		if (text != null) {
			for (String r : text.split(",")) {
				if (!r.trim().isEmpty()) {
					receivers.add(r.trim());
				}
			}
		}
	}

	public AbstractDataModel getInput() {
		return input;
	}

	public void send(Map<String, Object> ctx, NoticeType type) {
		PlatformMessage.send(type.name(), render(title, ctx), render(content, ctx), receivers);
	}

	/**
	 * Splits a template into texts and compiled expressions; "a<%x%>b" gives ["a", script(x), "b"].
	 */
	private static List<Object> parseTemplate(String text) {
		List<Object> parts = new ArrayList<Object>();
		// A missing template yields no parts, so render returns an empty string.
		if (text == null) {
			return parts;
		}
		int from = 0;
		int start;
		while ((start = text.indexOf("<%", from)) >= 0) {
			int end = text.indexOf("%>", start + 2);
			// An unclosed <% ends parsing, and everything from the last position, the <% included,
			// is kept as plain text.
			if (end < 0) {
				break;
			}
			parts.add(text.substring(from, start));
			parts.add(Script.compileSimpleScript(text.substring(start + 2, end)));
			// Moves past %> so the next search and the next text piece start after the expression.
			from = end + 2;
		}
		parts.add(text.substring(from));
		return parts;
	}

	private static String render(List<Object> parts, Map<String, Object> ctx) {
		StringBuilder s = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Script) {
				Object value = ((Script) part).eval(ctx);
				// A null result renders as nothing rather than as the word null.
				s.append(value == null ? "" : D.s(value));
			} else {
				s.append(part);
			}
		}
		return s.toString();
	}

	public static class NoticeSendParser extends ResourceType {

		public NoticeSendParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new NoticeSend(id, number, name, this, details);
		}
	}
}
