/*
 * Maps rows in batches with a script compiled from details "script_tag", which sees index-aligned
 * lists "_srcs" and "_tars". The node is built with WAIT_FOR_BATCH_TASK, so fibers park until
 * their batch is run with up to batch_size rows. Single-row calls are wrapped as one-element lists
 * so the same script serves both paths, and all mapping work is passed on to
 * ScriptMappingXApplication.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Batch script mapping: the script (details "script_tag") fills the "_tars" rows from the
 * index-aligned "_srcs" rows, batch_size rows at a time.
 */
public class ScriptMappingX extends AbstractDataMapping implements BatchSupportable {
	private final Script script;
	private final int batchSize;

	protected ScriptMappingX(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.script = Script.compile(D.s(details.get("script_tag")));
		// Read with D.i and handed to the node's application as the batch limit.
		this.batchSize = D.i(details.get("batch_size"));
	}

	public Script getScript() {
		return script;
	}

	@Override
	public boolean isBatchMode() {
		// Always true: this mapping runs only in batch mode.
		return true;
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
		// The callback parks each fiber after the application marks it, until the batch task has
		// run it.
		node.biz(new ScriptMappingXApplication(this, $src, $tar, batchSize), WAIT_FOR_BATCH_TASK);
	}

	@Override
	public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		// For example, one row becomes "_srcs" = [src] and "_tars" = [tar], and the script writes
		// into that single target map.
		doMapping($src, $tar, Collections.singletonList(src), Collections.singletonList(tar));
	}

	@Override
	public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
		ScriptMappingXApplication.doMapping(this, $src, $tar, _srcs, _tars);
	}

	public static class ScriptMappingXParser extends ResourceType {

		public ScriptMappingXParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptMappingX(id, number, name, this, details);
		}
	}
}
