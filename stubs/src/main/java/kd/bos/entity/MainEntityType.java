package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host's bill type: a named type whose fields are those seen on its bills.
 */
public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** Header fields by name, then each entry's fields as "entry.field". */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((name, property) -> {
            if (!getEntryTypes().containsKey(name)) {
                fields.put(name, property);
            }
        });
        getEntryTypes().forEach((entry, type) -> type.getProperties()
                .forEach((name, property) -> fields.put(entry + "." + name, property)));
        return fields;
    }
}
