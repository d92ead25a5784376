package kd.bos.entity.datamodel;

/**
 * Stand-in for the host's form data model: the values of the fields on a form.
 */
public interface IDataModel {
    Object getValue(String name);
}
