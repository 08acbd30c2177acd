/*
 * Base for data-model resources. It holds a struct schema, a variable name derived from the
 * resource id, and a digest format that renders a short summary of one record. Both constructors
 * assign the schema before building the digest format, because the default format is derived from
 * the schema's primary-key fields. digest() applies that format to a data map and never throws. It
 * returns fixed text for null input or a null result, and the cascaded exception message on any
 * failure.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public abstract class AbstractDataModel extends Resource {
   private StructSchema dataType;
   private String varName;
   private Format digest_format;

   protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
      super(id, number, name, resourceType, details);
      this.dataType = new StructSchema(details);
      this.varName = Encoding.pesudoBase64(id);
      // This must come after dataType is assigned, because getDigestFormat reads this.dataType
      // when details configure no explicit format.
      this.digest_format = this.getDigestFormat(details);
   }

   /**
    * Used by subclasses such as DataComb that compute their schema themselves instead of parsing
    * it from details.
    */
   protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details, StructSchema dataType) {
      super(id, number, name, resourceType, details);
      this.dataType = dataType;
      this.varName = Encoding.pesudoBase64(id);
      this.digest_format = this.getDigestFormat(details);
   }

   /**
    * Uses details "digest_format" when present. Otherwise it joins the primary-key fields as
    * placeholders separated by '|', so keys id and code give "#{id}|#{code}". The text is parsed
    * with an empty map as the second argument of Format.parse.
    */
   private Format getDigestFormat(Map<String, Object> details) {
      String digest_format = D.s(details.get("digest_format"));
      if (digest_format == null) {
         StringBuilder sb = new StringBuilder();

         for(int i = 0; i < this.dataType.fieldCount(); ++i) {
            Field f = this.dataType.getField(i);
            if (f.isPrimaryKey()) {
               // Adds the separator only between placeholders, never before the first one.
               if (sb.length() > 0) {
                  sb.append('|');
               }

               sb.append("#{").append(f.getName()).append('}');
            }
         }

         // When the schema has no primary-key field, a localized placeholder text becomes the
         // whole format.
         digest_format = sb.length() == 0 ? ResManager.loadKDString("无", "AbstractDataModel_0", "isc-iscx-platform-core") : sb.toString();
      }

      return Format.parse(digest_format, new HashMap());
   }

   public final String digest(Map<String, Object> data) {
      try {
         if (data == null) {
            // Null data gets a fixed marker without touching the format.
            return "#{null}";
         } else {
            String s = D.s(this.digest_format.translate(data));
            // A null translation result is replaced by localized placeholder text so callers
            // always get a string.
            return s == null ? ResManager.loadKDString("{无}", "AbstractDataModel_1", "isc-iscx-platform-core") : s;
         }
      } catch (Throwable e) {
         return StringUtil.getCascadeMessage(e);
      }
   }

   public final String getDigestFormat() {
      return this.digest_format.getFormat();
   }

   public final String getVariableName() {
      return this.varName;
   }

   public final StructSchema getDataType() {
      return this.dataType;
   }

   public final SystemInfo getSystemInfo() {
      return new SystemInfo("$src", this.getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataModel_2", "isc-iscx-platform-core"));
   }
}
