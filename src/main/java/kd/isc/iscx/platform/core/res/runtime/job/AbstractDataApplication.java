/*
 * Base for single-row nodes. invoke reads the handler's input row, calls the subclass, stores the
 * returned map under the handler's output variable name and adds the elapsed time to the stream.
 * Other runtime errors are wrapped with node and data details.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * Single-row application: the input row of the handler goes to invoke(e, input) and the result
 * becomes the handler's output variable.
 */
public abstract class AbstractDataApplication implements Application {
	private final DataHandler res;

	protected AbstractDataApplication(DataHandler res) {
		this.res = res;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long start = System.currentTimeMillis();
		// Read before the try, so a failure while reading the input is not wrapped.
		Map<String, Object> input = Util.getInputData(e, res);
		try {
			e.set(res.getOutput().getVariableName(), invoke(e, input));
		} catch (DataFlowException | TaskCancelException err) {
			throw err;
		} catch (RuntimeException err) {
			ProcessElement node = e.getDefine();
			// The input model and row are attached so the error shows which data failed at which
			// node.
			throw new DataFlowException(node.getId(), node.getTitle(), res.getInput(), input, err);
		} finally {
			// Time is recorded on success and on failure alike.
			DataStream.addElapsedTime(e, start);
		}
	}

	/**
	 * e is null in a test run.
	 */
	public abstract Map<String, Object> invoke(Execution e, Map<String, Object> memData);
}
