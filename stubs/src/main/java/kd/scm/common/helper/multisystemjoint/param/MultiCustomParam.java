package kd.scm.common.helper.multisystemjoint.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside library's custom parameters of a joint scene: the configured values
 * and those the caller passes, by name.
 */
public class MultiCustomParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> params = new LinkedHashMap<>();

    public MultiCustomParam(Map<String, String> params) {
        this.params.putAll(params);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(params);
    }
}
