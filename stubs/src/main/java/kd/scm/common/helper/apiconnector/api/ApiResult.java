package kd.scm.common.helper.apiconnector.api;

import java.io.Serializable;

/**
 * Stand-in for the outside library's API answer: success, the result and a message.
 */
public class ApiResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private T result;
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
