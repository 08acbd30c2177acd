/*
 * Helpers for data-flow metadata. They label resources and build required-field maps and
 * candidate-key groups from field configurations. They also flatten a data model's fields into
 * dotted paths and project a record down to a nested field map. The field walkers recurse through
 * entry and struct schemas, joining names and labels with a dot at each level. filter walks the
 * field map in step with the data, recursing into maps and lists.
 */
package kd.isc.iscx.platform.core.res.runtime.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class Util {
    /**
     * For example, desc "Order" and name "so" give "Order(so)", and an empty desc gives "so".
     */
    public static String getResourceLabel(String desc, String name) {
        return StringUtil.isEmpty(desc) ? name : desc + "(" + name + ")";
    }

    /**
     * LinkedHashMap keeps the selection order. Entries with a null field_name are skipped,
     * top-level names map to 1, and a dotted name such as "entry.qty" is split into
     * ["entry","qty"] for SQLUtil.addEntryProperty.
     */
    public static Map<String, Object> initRequiresMap(List<Map<String, Object>> selectFiels) {
        Map<String, Object> requires = new LinkedHashMap<>(selectFiels.size());
        for (Map<String, Object> selector : selectFiels) {
            String field = D.s(selector.get("field_name"));
            if (field == null) {
                continue;
            }
            if (field.indexOf('.') < 0) {
                requires.put(field, 1);
            } else {
                String[] path = field.split("\\.");
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        return requires;
    }

    /**
     * Groups candidate-key fields by entry path, with "$" for header fields and the text before
     * the last dot otherwise. For example, "number" and "entry.sub.code" give {"$":["number"],
     * "entry.sub":["code"]}. Fields not flagged is_candidate_key and nameless fields are skipped.
     */
    public static Map<String, List<String>> initJudgeFields(List<Map<String, Object>> fields) {
        Map<String, List<String>> judgeFields = new HashMap<>();
        for (Map<String, Object> field : fields) {
            if (D.x(field.get("is_candidate_key"))) {
                String fieldName = D.s(field.get("field_name"));
                if (fieldName == null) {
                    continue;
                }

                int index = fieldName.lastIndexOf('.');
                if (index < 0) {
                    innerGetJudgeFields(judgeFields, "$", fieldName);
                } else {
                    String entryKey = fieldName.substring(0, index);
                    innerGetJudgeFields(judgeFields, entryKey, fieldName.substring(index + 1));
                }
            }
        }
        return judgeFields;
    }

    /**
     * Creates the list on first use, and duplicate names are kept.
     */
    private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key, String field) {
        List<String> fields = judgeFields.get(key);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(field);
            judgeFields.put(key, fields);
        } else {
            fields.add(field);
        }
    }

    //递归获取所有多层基础资料字段，主档字段用number,子档字段用长编码
    public static List<Map<String, Object>> getAllRefFields(long entityId) {
        // The resource must be an AbstractDataModel, or the cast below throws ClassCastException.
        Resource resource = ResourceUtil.getResource(entityId);//获取实例
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        List<Map<String, Object>> list = new ArrayList<>(fields.size());
        addChildRefFieldItem("", "", fields, list);
        return list;
    }

    /**
     * Collects only reference fields, and does not expand them. Multiple fields recurse into their
     * element struct with a dotted prefix, so a ref field "material" labelled "Material" inside
     * entry "entry" labelled "Entry" yields field_name "entry.material" and label
     * "Entry.Material". Other fields are skipped.
     */
    private static void addChildRefFieldItem(String prefixNumber, String prefixLabel, List<Field> fields, List<Map<String, Object>> list) {
        for (Field field : fields) {
            String fullNumber = prefixNumber + field.getName();
            String fullLabel = prefixLabel + field.getLabel();

            if (field.isMultiple()) {
                // A multiple field must be a ListType whose element is a StructSchema.
                ListType listType = (ListType) field.getType();
                StructSchema structSchema = (StructSchema) listType.getElementType();
                addChildRefFieldItem(fullNumber + ".", fullLabel + ".", structSchema.getFields(), list);
            } else {
                if (field.getType() instanceof RefSchema) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("field_name", fullNumber);
                    map.put("field_label", fullLabel);
                    map.put("data_type", field.getType());
                    list.add(map);
                }
            }
        }
    }

    //递归获取当前实例的所有字段，主档字段用number,子档字段用长编码
    public static List<Map<String, Object>> getAllFields(long entityId) {
        // Same walk as getAllRefFields, but it collects every leaf field and expands struct and
        // reference types.
        Resource resource = ResourceUtil.getResource(entityId);//获取实例
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        List<Map<String, Object>> list = new ArrayList<>(fields.size());
        addChildFieldItem("", "", fields, list);
        return list;
    }

    private static void addChildFieldItem(String prefixNumber, String prefixLabel, List<Field> fields, List<Map<String, Object>> list) {
        for (Field field : fields) {
            if (field.isMultiple()) {
                ListType listType = (ListType) field.getType();
                DataType type = listType.getElementType();
                // Multiple fields unwrap the list element type and then follow the same path as
                // single fields.
                handleBaseType(prefixNumber, prefixLabel, list, field, type);
            } else {
                handleBaseType(prefixNumber, prefixLabel, list, field, field.getType());
            }
        }
    }

    /**
     * Struct types and reference types recurse into their fields, a reference through its entity
     * schema, so ref "customer" with field "name" yields "customer.name". Any other type becomes a
     * leaf item, whose data_type is field.getType(), which for a multiple field is the list type
     * and not its element type.
     */
    private static void handleBaseType(String prefixNumber, String prefixLabel, List<Map<String, Object>> list, Field field, DataType type) {
        String fullNumber = prefixNumber + field.getName();
        String fullLabel = prefixLabel + field.getLabel();

        if (type instanceof StructSchema) {
            StructSchema structSchema = (StructSchema) type;
            addChildFieldItem(fullNumber + ".", fullLabel + ".", structSchema.getFields(), list);
        } else if (type instanceof RefSchema) {
            RefSchema refSchema = (RefSchema) type;
            StructSchema structSchema = refSchema.getEntity();
            addChildFieldItem(fullNumber + ".", fullLabel + ".", structSchema.getFields(), list);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("field_name", fullNumber);
            map.put("field_label", fullLabel);
            map.put("data_type", field.getType());
            list.add(map);
        }
    }

    //根据字段路径过滤值
    public static Map<String, Object> filter(Map<String, Object> tar, Map<String, Object> fieldMap) {
        return innerFilter(tar, fieldMap, "");
    }

    /**
     * The result has exactly the keys of fieldMap. A Map value means nested sub-fields, and any
     * other value means copy as is. For example, fieldMap {"no":1,"entry":{"qty":1}} with tar
     * {"no":"A","entry":[{"qty":2,"x":3}]} gives {"no":"A","entry":[{"qty":2}]}.
     */
    private static Map<String, Object> innerFilter(Map<String, Object> tar, Map<String, Object> fieldMap, String fieldPrefix) {
        Map<String, Object> data = new HashMap<>(fieldMap.size());
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            String field = entry.getKey();
            Object subFields = entry.getValue();
            Object tarValue = tar.get(field);
            if (tarValue != null) {
                if (subFields instanceof Map) {
                    handleSubField(data, field, tarValue, (Map<String, Object>) subFields, fieldPrefix);
                } else {
                    data.put(field, tarValue);
                }
            } else {
                // A key that is present with a null value is copied as null. A missing key throws,
                // naming its full dotted path through fieldPrefix.
                if (tar.containsKey(field)) {
                    //出现值为空的情况
                    data.put(field, tarValue);
                } else {
                    throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。",
                            "Util_10", "isc-iscx-platform-core"), fieldPrefix, field));
                }
            }
        }
        return data;
    }

    private static void handleSubField(Map<String, Object> data, String field, Object tarValue, Map<String, Object> subFieldMap, String fieldPrefix) {
        // The prefix grows at each level, so errors name paths such as "entry.qty".
        fieldPrefix = fieldPrefix + field + ".";
        // Each list element is filtered against the same sub-field map. A scalar where sub-fields
        // are expected throws.
        if (tarValue instanceof List) {
            List<Map<String, Object>> listValue = (List<Map<String, Object>>) tarValue;
            List<Map<String, Object>> filterListValue = new ArrayList<>(listValue.size());
            for (Map<String, Object> subData : listValue) {
                filterListValue.add(innerFilter(subData, subFieldMap, fieldPrefix));
            }
            data.put(field, filterListValue);
        } else if (tarValue instanceof Map) {
            data.put(field, innerFilter((Map<String, Object>) tarValue, subFieldMap, fieldPrefix));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("字段【%1$s】赋值失败，无法从值【%2$s】中找到所需的子级字段%3$s的值",
                    "Util_11", "isc-iscx-platform-core"), field, tarValue, subFieldMap));
        }
    }
}
