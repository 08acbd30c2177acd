/*
 * Base for reader resources that fill one output record through the source connector "$src" from
 * an input record. build() chooses a per-record DataReaderApplication or a batched
 * DataReaderXApplication, and in both cases adds a StopOnIgnored listener for the output model on
 * app completion. Subclasses implement doRead, which writes results into the supplied output map.
 * test() calls doRead once on a live connection with a StructValue shaped by the output schema.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

public abstract class AbstractDataReader extends Resource implements DataHandler {
   private AbstractDataModel input;
   private AbstractDataModel output;

   protected AbstractDataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
      super(id, number, name, resourceType, details);
      // Details must hold "input" and "output" maps with an "id"; both models are fetched from
      // CacheableObjectManager.
      Map<String, Object> input = (Map)details.get("input");
      this.input = (AbstractDataModel)CacheableObjectManager.get(Resource.class, D.l(input.get("id")));
      Map<String, Object> output = (Map)details.get("output");
      this.output = (AbstractDataModel)CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
   }

   public final AbstractDataModel getInput() {
      return this.input;
   }

   public final AbstractDataModel getOutput() {
      return this.output;
   }

   public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
      Connector connector = connectors.get("$src");
      if (!batchMode) {
         node.biz(new DataReaderApplication(connector, this));
      } else {
         // Batch mode requires this reader to also be a DataReader; any other subclass throws
         // ClassCastException here.
         DataReader reader = (DataReader)this;
         node.biz(new DataReaderXApplication(reader, connector), BatchSupportable.WAIT_FOR_BATCH_TASK);
      }

      // The listener is registered in both modes and is given the output model.
      node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(this.getOutput()));
   }

   public final boolean isFiberTerminal() {
      return false;
   }

   public final List<SystemInfo> requiredConnectors() {
      return D.asList(new SystemInfo[]{new SystemInfo("$src", this.getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataReader_0", "isc-iscx-platform-core"))});
   }

   public abstract void doRead(Execution execution, ConnectionWrapper cn, Map<String, Object> input, Map<String, Object> output);

   public boolean supportsTest() {
      return true;
   }

   /**
    * Test run: the mock input is mapped onto the input model, and doRead fills the output in
    * place.
    */
   public Object test(Object input, Map<String, Connector> connectors) {
      Connector srcCn = connectors.get("$src");
      Map<String, Object> inputParams = MockTestUtil.getInputsForMap(this.getInput(), (Map)input);
      // The StructValue is typed by the output schema, so the test result has the same shape as a
      // real output record.
      Map<String, Object> output = new StructValue(this.getOutput().getDataType());
      try (ConnectionWrapper cn = srcCn.getConnection()) {
         // A null execution is passed because the test runs outside a flow; the connection is
         // closed when the try block ends.
         this.doRead(null, cn, inputParams, output);
      }

      return output;
   }
}
