/*
 * A composite data model built from a main model plus the related models listed in details
 * "relations". Its schema is the main model's fields followed by one field per relation, named by
 * field_alias. Each such field is typed as the related model's struct, or as a list of it when
 * is_array is set. The constructor builds the schema in a static method passed to super. It then
 * resolves the main model again and splits the relations into entry (array) and reference (single)
 * maps, both read-only and kept in relation order. Related models are looked up by id through
 * ResourceUtil.getResource in both passes.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class DataComb extends AbstractDataModel {
   private AbstractDataModel mainModel;
   private Map<String, AbstractDataModel> entryModels;
   private Map<String, AbstractDataModel> refModels;

   private DataComb(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
      // buildSchema is static so it can run inside the super call, before any instance field
      // exists.
      super(id, number, name, resourceType, details, buildSchema(details));
      this.mainModel = getMainModel(details);
      this.initRelationModels(details);
   }

   private void initRelationModels(Map<String, Object> details) {
      Map<String, AbstractDataModel> entryModels = new LinkedHashMap(4);
      Map<String, AbstractDataModel> refModels = new LinkedHashMap(4);
      // Details must contain a "relations" list; a null list makes this for-each throw
      // NullPointerException. The cast below requires each resolved resource to be an
      // AbstractDataModel.
      for (Map<String, Object> item : (List<Map<String, Object>>) details.get("relations")) {
         Long relation_model_id = D.l(ResourceUtil.getValue(item, "relation_model", "id"));
         AbstractDataModel r = (AbstractDataModel)ResourceUtil.getResource(relation_model_id);
         String name = D.s(item.get("field_alias"));
         boolean isArray = D.x(item.get("is_array"));
         // Two relations with the same alias share a map entry: the later model replaces the
         // earlier one but keeps the first insertion position.
         if (isArray) {
            entryModels.put(name, r);
         } else {
            refModels.put(name, r);
         }
      }

      // An empty map is replaced by the shared Collections.emptyMap(). A non-empty one is wrapped
      // read-only, so callers of the getters cannot change the relations.
      if (entryModels.isEmpty()) {
         this.entryModels = Collections.emptyMap();
      } else {
         this.entryModels = Collections.unmodifiableMap(entryModels);
      }

      if (refModels.isEmpty()) {
         this.refModels = Collections.emptyMap();
      } else {
         this.refModels = Collections.unmodifiableMap(refModels);
      }

   }

   /**
    * Builds the combined schema. For example, a main model with fields id and name plus a relation
    * aliased "lines" with is_array true gives fields id, name and lines, where lines is a list of
    * the related struct.
    */
   private static StructSchema buildSchema(Map<String, Object> details) {
      AbstractDataModel main = getMainModel(details);
      // The main fields are copied into a new list, so appending relation fields goes into this
      // copy rather than the list getFields returned.
      List<Field> fields = new ArrayList(main.getDataType().getFields());
      for (Map<String, Object> item : (List<Map<String, Object>>) details.get("relations")) {
         Long relation_model_id = D.l(ResourceUtil.getValue(item, "relation_model", "id"));
         AbstractDataModel r = (AbstractDataModel)ResourceUtil.getResource(relation_model_id);
         String name = D.s(item.get("field_alias"));
         boolean isArray = D.x(item.get("is_array"));
         // is_array decides between a list of the related struct and the struct itself.
         DataType type = isArray ? DataTypes.listType(r.getDataType()) : r.getDataType();
         fields.add(new Field(name, r.getName(), type));
      }

      return new StructSchema(fields);
   }

   private static AbstractDataModel getMainModel(Map<String, Object> details) {
      // The main model id is read from the nested path data_model.id in details.
      Long data_model_id = D.l(ResourceUtil.getValue(details, "data_model", "id"));
      return (AbstractDataModel)ResourceUtil.getResource(data_model_id);
   }

   public AbstractDataModel getMainModel() {
      return this.mainModel;
   }

   public Map<String, AbstractDataModel> getRefModels() {
      return this.refModels;
   }

   public Map<String, AbstractDataModel> getEntryModels() {
      return this.entryModels;
   }

   /**
    * Resource type whose parse builds a DataComb from stored details; it reports itself as
    * extensible.
    */
   public static class DataCombParser extends ResourceType {
      public DataCombParser(String number, String formId) {
         super(number, formId);
      }

      public Resource parse(long id, String number, String name, Map<String, Object> details) {
         return new DataComb(id, number, name, this, details);
      }

      public boolean isExtensible() {
         return true;
      }
   }
}
