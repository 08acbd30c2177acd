// Stand-in for the platform: sends a web API's JSON body with java.net.http to the base URL of the link and returns the parsed reply.
package kd.isc.iscb.platform.core.api.webapi;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public final class WebApiDispatcher {

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	private WebApiDispatcher() {
	}

	public static Object executeBatchWithConnection(WebApi api, List<Map<String, Object>> body, Map<String, Object> headers, Map<String, Object> queryParams,
			ConnectionWrapper cn) {
		return send(api, body, headers, queryParams, cn);
	}

	public static Object executeWithConnection(WebApi api, Map<String, Object> body, Map<String, Object> headers, Map<String, Object> queryParams,
			ConnectionWrapper cn) {
		return send(api, body, headers, queryParams, cn);
	}

	private static Object send(WebApi api, Object body, Map<String, Object> headers, Map<String, Object> queryParams, ConnectionWrapper cn) {
		DynamicObject link = cn != null ? cn.getConfig() : BusinessDataServiceHelper.loadSingle(api.getDatabaseLinkId(), "isc_database_link");
		String base = link == null ? null : link.getString("url");
		if (base == null || !base.startsWith("http")) {
			throw new IscBizException("Web API " + api + " needs a link with an http base URL, not " + base + ".");
		}
		StringBuilder url = new StringBuilder(base.replaceAll("/+$", "")).append('/').append(api.getPath().replaceAll("^/+", ""));
		if (queryParams != null) {
			char sep = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, Object> e : queryParams.entrySet()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), StandardCharsets.UTF_8));
				sep = '&';
			}
		}
		String method = api.getMethod();
		boolean hasBody = !"GET".equals(method) && !"DELETE".equals(method);
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(60))
				.method(method, hasBody ? HttpRequest.BodyPublishers.ofString(Json.toString(body), StandardCharsets.UTF_8) : HttpRequest.BodyPublishers.noBody());
		boolean contentType = false;
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				req.header(e.getKey(), String.valueOf(e.getValue()));
				contentType |= "content-type".equalsIgnoreCase(e.getKey());
			}
		}
		if (hasBody && !contentType) {
			req.header("Content-Type", "application/json; charset=utf-8");
		}
		HttpResponse<String> res;
		try {
			res = CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IscBizException("Web API " + api + " (" + url + ") failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IscBizException("Web API " + api + " interrupted.", e);
		}
		String text = res.body();
		if (res.statusCode() >= 400) {
			throw new IscBizException("Web API " + api + " returned HTTP " + res.statusCode() + ": " + text);
		}
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return Json.toObject(text);
		} catch (RuntimeException e) {
			return text;
		}
	}
}
