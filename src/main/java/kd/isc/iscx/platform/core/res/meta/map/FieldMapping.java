/*
 * Maps one input row to one output row using the details "mapping_entries", which are turned into
 * paired arrays of readers and writers in the constructor. The writer for an entry is at the same
 * index as its reader. doMapping walks the pairs in order, reading from the source row and writing
 * into the target row. The node runs through a plain AbstractMappingApplication, which opens both
 * connections and calls doMapping.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;

/**
 * Field mapping: each of the details "mapping_entries" writes the value of its src_column (a
 * field path or an expression over the input row) to its tar_column path of the output row.
 */
public class FieldMapping extends AbstractDataMapping {
	/**
	 * Index-aligned with sources: entry i reads with sources[i] and writes with targets[i].
	 */
	private final PropertyAssemblerX[] targets;
	private final EvaluatorX[] sources;

	@SuppressWarnings("unchecked")
	protected FieldMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// "mapping_entries" must be present as a list of maps; its size fixes both arrays.
		List<Map<String, Object>> entries = (List<Map<String, Object>>) details.get("mapping_entries");
		targets = new PropertyAssemblerX[entries.size()];
		sources = new EvaluatorX[entries.size()];
		for (int i = 0; i < targets.length; i++) {
			Map<String, Object> item = entries.get(i);
			// Index 0 means that where the target path passes a list, the value goes into the
			// list's first row.
			targets[i] = new PropertyAssemblerX(D.s(item.get("tar_column")), 0);
			// A null ctx makes an expression a simple script over the row only; the target is
			// passed so a failing expression names the column in its error.
			sources[i] = EvaluatorXFactory.get(D.s(item.get("src_column")), null, targets[i]);
		}
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
		// An empty anonymous subclass is enough, because the base doMapping forwards to this
		// resource's doMapping.
		node.biz(new AbstractMappingApplication(this, $src, $tar) {
		});
	}

	@Override
	public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		// Entries run in declared order, so two entries writing the same tar_column leave the
		// later value.
		for (int i = 0; i < targets.length; i++) {
			targets[i].set(tar, sources[i].eval(src));
		}
	}

	public static class FieldMappingParser extends ResourceType {

		public FieldMappingParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new FieldMapping(id, number, name, this, details);
		}
	}
}
