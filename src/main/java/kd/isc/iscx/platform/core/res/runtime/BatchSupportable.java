/*
 * Marks a data handler that can run its node in batch mode and supplies the callback that batch
 * nodes register.
 */
package kd.isc.iscx.platform.core.res.runtime;

import kd.isc.iscb.util.flow.core.Callback;
import kd.isc.iscb.util.flow.core.Execution;

/**
 * A data handler whose node can run in batch mode: the node's application only marks the
 * execution, and the fiber waits until the node's BatchTask has run it with other fibers.
 */
public interface BatchSupportable extends DataHandler {

	/**
	 * Parks the execution that the batch application marked with "batch_task_ready", until the
	 * BatchTask injects into it (or reports its failure).
	 */
	Callback WAIT_FOR_BATCH_TASK = new Callback() {
		@Override
		public boolean await(Execution e) {
			// Only presence is tested: the batch application stores the string "false", which
			// already counts, so the value is not read here.
			return e.getProperty("batch_task_ready") != null;
		}
	};

	boolean isBatchMode();
}
