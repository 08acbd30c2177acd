/*
 * Runs a data filter as one step of a flow execution. invoke times the step. doFilter evaluates
 * the filter's condition against the step's input, and the result decides whether the current
 * fiber goes on or is stopped. eval gathers the input data and turns any evaluation failure into
 * an error that names the node. innerEvalFilter builds the script context, and it opens a
 * connection from the connector only when the filter requires one. The breakpoint hooks forward to
 * the condition's compiled program, so the debugger can pause inside the filter script.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public final class DataFilterApplication implements Application, DebuggerAction {
	private final Connector connector;
	private final DataFilter filter;

	public DataFilterApplication(Connector connector, DataFilter filter) {
		this.connector = connector;
		this.filter = filter;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// The elapsed time is added in finally, so failed and stopped evaluations are counted too.
		long startTime = System.currentTimeMillis();
		try {
			doFilter(e);
		} finally {
			DataStream.addElapsedTime(e, startTime);
		}
	}

	private void doFilter(Execution e) {
		// Only Boolean TRUE lets the data pass and Boolean FALSE stops the current fiber. Any
		// other value is rejected with a DataFlowException that carries the node id, its title and
		// the returned value. This includes null and the string "true".
		Object result = eval(e);
		if (Boolean.FALSE.equals(result))
			FiberTask.stopCurrentFiber(e);
		else if (!Boolean.TRUE.equals(result)) {
			ProcessElement node = e.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(),
					String.format(ResManager.loadKDString("数据过滤脚本必须返回true/false，当前返回值是：%s",
							"DataFilterApplication_1", "isc-iscx-platform-core"), result));
		}
	}

	private Object eval(Execution e) {
		Map<String, Object> data = Util.getInputData(e, filter);
		// Catching Throwable turns even script errors into a DataFlowException. That exception
		// carries the filter's input definition and the data actually evaluated.
		try {
			return innerEvalFilter(data);
		} catch (Throwable err) {
			ProcessElement node = e.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(), filter.getInput(), data, err);
		}
	}

	public Object innerEvalFilter(Map<String, Object> data) {
		if (filter.isConnectionRequired()) {
			// Try-with-resources closes the connection when eval returns or throws. A script that
			// keeps $connection will find it closed after this call.
			try (ConnectionWrapper cn = connector.getConnection()) {
				Map<String, Object> ctx = new HashMap<String, Object>();
				ctx.put("$connection", cn);
				ctx.put("$data", data);
				return filter.getCondition().eval(ctx);
			}
		}

		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$data", data);
		return filter.getCondition().eval(ctx);
	}

	@Override
	public void onAttachBreakpoint() {
		InlineScriptDebuggerAction.onAttachBreakpoint(filter.getCondition().getProgram());
	}

	@Override
	public void onDetachBreakpoint() {
		InlineScriptDebuggerAction.onDetachBreakpoint(filter.getCondition().getProgram());
	}

}
