/*
 * Flow-node application that runs an AbstractDataQuery asynchronously. Instead of executing the
 * query in place, invoke() builds a StreamTask on the current fiber's stream, enqueues it in the
 * stream's work area, and then stops the node execution. Breakpoint attach and detach are
 * forwarded to the query only when it implements DebuggerAction.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public final class DataQueryApplication implements Application, DebuggerAction {
   private final Connector connector;
   private final AbstractDataQuery query;

   public DataQueryApplication(Connector connector, AbstractDataQuery query) {
      this.connector = connector;
      this.query = query;
   }

   /**
    * Nothing is compiled; the query is resolved when the application is constructed.
    */
   public void compile(VariableScope scope) {
   }

   public void invoke(Execution e) {
      // Work happens only when the execution has a prior id. With a null prior id, no task is
      // enqueued and the execution is not stopped.
      if (e.getPriorId() != null) {
         Map<String, Object> params = Util.getInputData(e, this.query);
         FiberTask currentTask = FiberTask.getCurrentTask(e);
         DataStream stream = currentTask.getStream();
         // The task records the node definition id, the query, the connector, the input parameters
         // and the current fiber task as its parent.
         StreamTask task = new StreamTask(stream, e.getDefine().getId(), this.query, this.connector, params, currentTask);
         stream.getWorkArea().enqueue(task);
         // The stop comes after the enqueue, so the task is already queued when this node's
         // execution halts.
         DataFlowNodeExecutionSync.stop(e, true);
      }
   }

   public void onAttachBreakpoint() {
      if (this.query instanceof DebuggerAction) {
         ((DebuggerAction)this.query).onAttachBreakpoint();
      }

   }

   public void onDetachBreakpoint() {
      if (this.query instanceof DebuggerAction) {
         ((DebuggerAction)this.query).onDetachBreakpoint();
      }

   }
}
