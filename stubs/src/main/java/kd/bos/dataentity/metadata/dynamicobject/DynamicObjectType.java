package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's entity type: a name, the properties seen on its objects so far, and
 * the row types of its entries. Any property name is accepted (the stand-in has no schema), and
 * any property may hold a reference, so each is a BasedataProp.
 */
public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.computeIfAbsent(propertyName, kd.bos.entity.property.BasedataProp::new);
    }

    public void registerProperty(String propertyName) {
        getProperty(propertyName);
    }

    /** The row type of the entry with this key, made on first use. */
    public DynamicObjectType getEntryType(String entryKey) {
        registerProperty(entryKey);
        return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }
}
