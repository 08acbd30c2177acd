/*
 * Base for query resources that read many rows through the source connector "$src". The details
 * constructor resolves the input and output data models, the timestamp field in the output schema,
 * and a pass-through flag. build() attaches a DataQueryApplication to the flow node, which at run
 * time hands the query to a stream task. Subclasses supply invoke(), which returns a reader of row
 * maps. test() runs invoke on a live connection and returns at most five rows plus the reader's
 * total count.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

public abstract class AbstractDataQuery extends Resource implements DataHandler {
   private Field ts_field;
   private AbstractDataModel input;
   private AbstractDataModel output;
   private boolean inputPassThrough;

   protected AbstractDataQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
      super(id, number, name, resourceType, details);
      Map<String, Object> input = (Map)details.get("input");
      // Details must hold "input" and "output" maps with an "id"; both models are fetched from
      // CacheableObjectManager by that id.
      this.input = (AbstractDataModel)CacheableObjectManager.get(Resource.class, D.l(input.get("id")));
      Map<String, Object> output = (Map)details.get("output");
      this.output = (AbstractDataModel)CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
      this.inputPassThrough = D.x(details.get("input_pass_through"));
      String ts_field = D.s(details.get("ts_field"));
      // The field is assigned and checked in one step. A ts_field name missing from the output
      // schema aborts construction, so every query built this way has a non-null timestamp field.
      if ((this.ts_field = this.output.getDataType().getField(ts_field)) == null) {
         throw new IllegalArgumentException(String.format(ResManager.loadKDString("要求的时间戳字段“%1$s”在数据模型“%2$s”中不存在。", "AbstractDataQuery_4", "isc-iscx-platform-core"), ts_field, this.output));
      }
   }

   /**
    * This constructor uses empty details and leaves ts_field null and inputPassThrough false.
    * getCrcFields must not be called on such instances, since ts_field.getName() would throw
    * NullPointerException.
    */
   protected AbstractDataQuery(long id, String number, String name, ResourceType resourceType, AbstractDataModel input, AbstractDataModel output) {
      super(id, number, name, resourceType, Collections.emptyMap());
      this.input = input;
      this.output = output;
   }

   public final AbstractDataModel getInput() {
      return this.input;
   }

   public final AbstractDataModel getOutput() {
      return this.output;
   }

   public final Field getTimestampField() {
      return this.ts_field;
   }

   public final boolean isInputPassThrough() {
      return this.inputPassThrough;
   }

   /**
    * Collects the timestamp field name and every primary-key name into a set, which removes
    * duplicates, then sorts them. For example, ts field "modifytime" and key "id" give ["id",
    * "modifytime"]; if the timestamp is also a key it appears once.
    */
   public final String[] getCrcFields() {
      StructSchema schema = this.output.getDataType();
      Set<String> fields = new HashSet(4);
      fields.add(this.ts_field.getName());

      for(int i = 0; i < schema.fieldCount(); ++i) {
         Field f = schema.getField(i);
         if (f.isPrimaryKey()) {
            fields.add(f.getName());
         }
      }

      String[] array = fields.toArray(new String[fields.size()]);
      // Sorting gives a fixed order that does not depend on HashSet iteration.
      Arrays.sort(array);
      return array;
   }

   public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
      // "$src" is the same key that requiredConnectors declares, so the connector map built from
      // that declaration supplies it.
      Connector connector = connectors.get("$src");
      node.biz(new DataQueryApplication(connector, this));
   }

   public final boolean isFiberTerminal() {
      return true;
   }

   public final List<SystemInfo> requiredConnectors() {
      return D.asList(new SystemInfo[]{new SystemInfo("$src", this.getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataQuery_3", "isc-iscx-platform-core"))});
   }

   public abstract ObjectReader<? extends Map<String, Object>> invoke(DataStream stream, ConnectionWrapper cn, Map<String, Object> params, int maxCount);

   public boolean supportsTest() {
      return true;
   }

   /**
    * Runs the query once for preview. The mock input is mapped onto the input model, and maxCount
    * 5 is both passed to invoke and enforced by the read loop.
    */
   public Object test(Object input, Map<String, Connector> connectors) {
      Connector srcCn = connectors.get("$src");
      Map<String, Object> inputData = MockTestUtil.getInputsForMap(this.getInput(), (Map)input);
      int maxCount = 5;
      Map<String, Object> output = new HashMap(2);
      List<Map<String, Object>> outputData = new ArrayList(maxCount);
      int totalCount = 0;
      // Try-with-resources closes the connection only after the inner finally has closed the
      // reader.
      try (ConnectionWrapper cn = srcCn.getConnection()) {
         // No data stream exists outside a running job, so null is passed.
         ObjectReader<? extends Map<String, Object>> reader = this.invoke(null, cn, inputData, maxCount);

         try {
            // The total count is taken from the reader before any row is read and may exceed the
            // five rows returned.
            totalCount = reader.getTotalCount();

            for(Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
               outputData.add(row);
               // Stops after five rows even if invoke returns more than maxCount.
               if (outputData.size() >= maxCount) {
                  break;
               }
            }
         } finally {
            // The reader is closed before the connection.
            reader.close();
         }
      }

      // The result map carries the count under "totalCount" and the rows under "$output".
      output.put("totalCount", totalCount);
      output.put("$output", outputData);
      return output;
   }
}
