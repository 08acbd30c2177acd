/*
 * Base for single-row load nodes. invoke reads the input data, opens a connection and lets the
 * subclass produce a result. It then records the elapsed time on the stream and merges the result
 * into the output data. Failures other than flow errors and cancellations are wrapped together
 * with the node and the input for reporting.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * Single-row load node: the input variable is handed to the subclass over one target connection
 * and the result is written into the output variable.
 */
public abstract class AbstractDataConsumerApplication implements Application {
	private final Connector connector;
	private final AbstractDataConsumer res;

	protected AbstractDataConsumerApplication(Connector connector, AbstractDataConsumer res) {
		this.connector = connector;
		this.res = res;
	}

	protected final AbstractDataConsumer getDataConsumer() {
		return res;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long start = System.currentTimeMillis();
		Map<String, Object> input = Util.getInputData(e, res);
		Map<String, Object> result;
		try (ConnectionWrapper cn = connector.getConnection()) {
			result = invoke(e, cn, input);
		} catch (DataFlowException | TaskCancelException err) {
			throw err;
		} catch (RuntimeException err) {
			ProcessElement node = e.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(), res.getInput(), input, err);
		} finally {
			// Elapsed time is recorded even when the call fails.
			DataStream.addElapsedTime(e, start);
		}
		Map<String, Object> output = Util.getOutputData(e, res);
		// Merging is skipped when the subclass returned nothing or wrote straight into the output
		// map.
		if (result != null && result != output) {
			output.putAll(result);
		}
	}

	/**
	 * e is null when called from a test run, except for XWebAPIApplication.
	 */
	public abstract Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar);
}
