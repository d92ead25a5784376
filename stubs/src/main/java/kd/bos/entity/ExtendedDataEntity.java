package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's wrapped data entity handed to validators and operation events: a bill
 * (or one of its entry rows) with the pk and index of its bill.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final DynamicObject bill;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntity, dataEntityIndex, rowIndex);
    }

    public ExtendedDataEntity(DynamicObject dataEntity, DynamicObject bill, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.bill = bill;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return bill.getPkValue();
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
