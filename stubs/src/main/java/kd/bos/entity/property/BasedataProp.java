package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the host's reference (basedata) property. Without a schema any property may hold a
 * reference; its referenced type is named like the property, as the job files name reference
 * objects (host.Json), and BusinessDataServiceHelper finds its records by id.
 */
public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public BasedataProp(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(getName());
    }
}
