/*
 * Runtime failure at one flow node. It carries the node id and title, plus a digest and JSON of
 * the data being processed when it failed. The digest is built with the input model, and a list of
 * rows gives comma-joined digests. The message comes from the cause chain.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A failure at one flow node, carrying the node and a digest and JSON of the input data.
 */
public class DataFlowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String nodeId;
	private final String nodeTitle;
	private final String dataDigest;
	private final String dataJson;

	/**
	 * For failures without data: the digest and JSON are both null.
	 */
	public DataFlowException(String nodeId, String nodeTitle, String message) {
		super(message);
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		this.dataDigest = null;
		this.dataJson = null;
	}

	public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, Map<String, Object> data,
			Throwable cause) {
		// The message is built from the whole cause chain through StringUtil.getCascadeMessage.
		super(StringUtil.getCascadeMessage(cause), cause);
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		// The digest needs a model and the JSON needs data, so either can be null independently.
		this.dataDigest = model == null ? null : model.digest(data);
		this.dataJson = data == null ? null : Json.toString(data);
	}

	public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model,
			List<Map<String, Object>> data, Throwable cause) {
		super(StringUtil.getCascadeMessage(cause), cause);
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		if (model == null || data == null) {
			this.dataDigest = null;
		} else {
			// Row digests are joined with ", ": rows digesting to "a" and "b" give "a, b".
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> row : data) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(model.digest(row));
			}
			this.dataDigest = sb.toString();
		}
		// The JSON is kept even when the model is null and the digest is not.
		this.dataJson = data == null ? null : Json.toString(data);
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeTitle() {
		return nodeTitle;
	}

	public String getDataDigest() {
		return dataDigest;
	}

	public String getDataJson() {
		return dataJson;
	}
}
