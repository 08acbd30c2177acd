/*
 * Base for single-row mapping nodes. It requires both connectors when constructed, then per
 * execution reads the input and output rows, opens both connections and calls doMapping. Failures
 * are wrapped with node and source-row details, and elapsed time is always added to the stream.
 * Subclasses may override doMapping to use the execution.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.map.AbstractDataMapping;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;

/**
 * Application of a single-row mapping node: maps the input model's row of the execution into its
 * output model's row, with both connections open for the call.
 */
public abstract class AbstractMappingApplication implements Application {
	protected final AbstractDataMapping res;
	protected final Connector $src;
	protected final Connector $tar;

	protected AbstractMappingApplication(AbstractDataMapping res, Connector $src, Connector $tar) {
		// Checked first, so a mapping missing a connector fails when the node is built, not when
		// it runs.
		checkConnectors(res, $src, $tar);
		this.res = res;
		this.$src = $src;
		this.$tar = $tar;
	}

	/**
	 * A mapping needs both the $src and the $tar connector that requiredConnectors declares.
	 */
	public static void checkConnectors(AbstractDataMapping res, Connector $src, Connector $tar) {
		// Reports $src when both are missing, because that name is checked first.
		if ($src == null || $tar == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据映射“%1$s”缺少连接器“%2$s”，请修改数据流设置连接器。",
					"AbstractMappingApplication_0", "isc-iscx-platform-core"), res, $src == null ? "$src" : "$tar"));
		}
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long startTime = System.currentTimeMillis();
		try {
			// Rows are read outside the inner try, so failures here are not wrapped, though the
			// elapsed time is still recorded.
			Map<String, Object> src = Util.getInputData(e, res);
			Map<String, Object> tar = Util.getOutputData(e, res);
			// The local names hide the fields; both connections close in reverse order even when
			// mapping fails, and a failure to open one is wrapped below too.
			try (ConnectionWrapper $src = this.$src.getConnection(); ConnectionWrapper $tar = this.$tar.getConnection()) {
				doMapping(e, $src, $tar, src, tar);
			} catch (RuntimeException err) {
				ProcessElement node = e.getDefine();
				throw new DataFlowException(node.getId(), node.getTitle(), res.getInput(), src, err);
			}
		} finally {
			// Time is added whether the mapping succeeded or threw.
			DataStream.addElapsedTime(e, startTime);
		}
	}

	/**
	 * By default this ignores the execution and forwards to the mapping resource.
	 */
	protected void doMapping(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		res.doMapping($src, $tar, src, tar);
	}
}
