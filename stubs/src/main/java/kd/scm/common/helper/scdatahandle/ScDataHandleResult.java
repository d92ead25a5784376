package kd.scm.common.helper.scdatahandle;

/**
 * Stand-in for the outside library's data-handle result holder: the answer of the handled call.
 */
public class ScDataHandleResult {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
