/*
 * Invokes one configured web API per input row over the caller's connection. The API is looked up
 * by id on the first call and reused after that. The request shape follows the API: an array body
 * sends the row as a singleton list, and any other body sends the row itself.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * Posts the input row to a web API over the target connection and puts the reply into the output
 * variable of the execution: a map reply is merged, anything else is kept under "result".
 */
public class XWebAPIApplication extends AbstractDataConsumerApplication {
	private final long webApiId;
	/**
	 * Filled on the first invoke and read from here on later calls.
	 */
	private volatile WebApi webApi;

	public XWebAPIApplication(Connector connector, AbstractDataConsumer res, long webApiId) {
		super(connector, res);
		this.webApiId = webApiId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar) {
		WebApi api = webApi;
		if (api == null) {
			webApi = api = WebApi.get(webApiId);
		}
		Object reply;
		if (api.reqBodyRootTypeIsArrays()) {
			reply = WebApiDispatcher.executeBatchWithConnection(api, Collections.singletonList(tar), new HashMap<>(), new HashMap<>(), cn);
			// The row went as a one-element array, so a one-element reply is that row's reply.
			if (reply instanceof List && ((List<?>) reply).size() == 1) {
				reply = ((List<?>) reply).get(0);
			}
		} else {
			reply = WebApiDispatcher.executeWithConnection(api, tar, new HashMap<>(), new HashMap<>(), cn);
		}
		// The reply is written into the map Util.getOutputData gives for this consumer; e.g. a
		// reply of 42 adds result=42, and a reply {id=1} adds id=1.
		Map<String, Object> output = Util.getOutputData(e, getDataConsumer());
		if (reply instanceof Map) {
			output.putAll((Map<String, Object>) reply);
		} else {
			output.put("result", reply);
		}
		return output;
	}
}
