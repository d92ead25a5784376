/*
 * Converts job-file JSON into the arguments a service method is called with, and turns results
 * back into plain JSON. toJava tries its cases in a fixed order: a $class object first, then bills
 * (DynamicObject, arrays, or a $entity object for an Object parameter), ExtendedDataEntity arrays,
 * DynamicObjectCollection, the form model and view, and last a fastjson conversion whose maps are
 * rebuilt in a concrete declared class. Bills named by $ids are loaded through
 * BusinessDataServiceHelper, other bill maps are built by toBill. toJson walks values recursively
 * and turns any other object into its readable properties, or its text when it has none.
 */
package host;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Turns job-file JSON into the host's objects and back. In a bill, a list of objects is an entry,
 * an object is a reference, whole numbers are Long. An argument {"$entity": e, "$ids": [...]}
 * stands for the stored bills of e with those ids (the first of them for an Object parameter);
 * {"$entity": e, ...fields} for a new bill of e; {"$class": c, ...values} for an object of class c
 * (a map class gets the values as they are; {"$class": "java.lang.Class", "name": n} is class n).
 * A parameter of a concrete map class gets an object of that class holding the values.
 */
public final class Json {

    private Json() {
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject toBill(String entity, Map<String, Object> json) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(bill, json);
        return bill;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject object, Map<String, Object> json) {
        json.forEach((name, value) -> {
            if (name.startsWith("$")) {
                return;
            }
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : (List<?>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (value instanceof Map) {
                object.set(name, toBill(name, (Map<String, Object>) value));
            } else {
                object.set(name, scalar(value));
            }
        });
    }

    private static Object scalar(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        return SerializationUtils.longs(value);
    }

    /** The Java value of a JSON argument for a parameter of the given type. */
    @SuppressWarnings("unchecked")
    public static Object toJava(Object json, Type type) {
        if (json == null) {
            return null;
        }
        if (json instanceof Map && ((Map<String, Object>) json).get("$class") instanceof String) {
            Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) json);
            Class<?> named = classOf((String) values.remove("$class"));
            if (named == Class.class) {
                return classOf((String) values.get("name"));
            }
            Object typed = JSON.parseObject(JSON.toJSONString(values), named);
            if (typed instanceof Map) {
                ((Map<String, Object>) typed).putAll((Map<String, Object>) SerializationUtils.longs(values));
            }
            return typed;
        }
        boolean bill = type == Object.class && json instanceof Map && ((Map<String, Object>) json).containsKey("$entity");
        if (bill || type == DynamicObject.class || type == DynamicObject[].class) {
            List<DynamicObject> bills = bills(json);
            return type != DynamicObject[].class ? (bills.isEmpty() ? null : bills.get(0)) : bills.toArray(new DynamicObject[0]);
        }
        if (type == ExtendedDataEntity[].class) {
            List<DynamicObject> bills = bills(json);
            ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.size()];
            for (int i = 0; i < entities.length; i++) {
                entities[i] = new ExtendedDataEntity(bills.get(i), i, 0);
            }
            return entities;
        }
        if (type == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("rows"), null);
            rows.addAll(bills(json));
            return rows;
        }
        if (type == IDataModel.class) {
            return new FormModel(toBill("model", (Map<String, Object>) json));
        }
        if (type == IFormView.class) {
            return new FormView();
        }
        Object value = JSON.parseObject(JSON.toJSONString(json), type);
        if (type instanceof Class && Map.class.isAssignableFrom((Class<?>) type) && !((Class<?>) type).isInterface()
                && !Modifier.isAbstract(((Class<?>) type).getModifiers()) && value != null) {
            try {
                Map<String, Object> map = (Map<String, Object>) ((Class<?>) type).getDeclaredConstructor().newInstance();
                map.putAll((Map<String, Object>) SerializationUtils.longs(value));
                return map;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        boolean untyped = type.getTypeName().contains("java.lang.Object") || type instanceof Class
                && (Map.class.isAssignableFrom((Class<?>) type) || Collection.class.isAssignableFrom((Class<?>) type));
        return untyped ? SerializationUtils.longs(value) : value;
    }

    static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicObject> bills(Object json) {
        List<DynamicObject> bills = new ArrayList<>();
        if (json instanceof Map && ((Map<String, Object>) json).containsKey("$ids")) {
            Map<String, Object> ref = (Map<String, Object>) json;
            Object[] ids = ((List<Object>) ref.get("$ids")).toArray();
            bills.addAll(java.util.Arrays.asList(BusinessDataServiceHelper.load(ids,
                    EntityMetadataCache.getDataEntityType((String) ref.get("$entity")))));
        } else if (json instanceof List) {
            ((List<Object>) json).forEach(item -> bills.addAll(bills(item)));
        } else {
            Map<String, Object> map = (Map<String, Object>) json;
            bills.add(toBill((String) map.getOrDefault("$entity", "bill"), map));
        }
        return bills;
    }

    /** A plain JSON-ready form of a value: bills become maps, entries lists, dates text. */
    @SuppressWarnings("unchecked")
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((name, v) -> map.put(name, toJson(v)));
            return map;
        }
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<Object>) value).forEach(item -> list.add(toJson(item)));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(String.valueOf(k), toJson(v)));
            return map;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Enum) {
            return value instanceof Enum ? value.toString() : value;
        }
        return bean(value);
    }

    /** A bean as a map of its readable properties. */
    private static Object bean(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                if (property.getReadMethod() != null) {
                    map.put(property.getName(), toJson(property.getReadMethod().invoke(value)));
                }
            }
        } catch (ReflectiveOperationException | IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return map.isEmpty() ? value.toString() : map;
    }
}
