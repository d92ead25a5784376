package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The host's form model for a job: the field values of one form, held in a data entity.
 */
public class FormModel implements IDataModel {
    private final DynamicObject dataEntity;

    public FormModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
