package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's distributed-transaction parameter: named values.
 */
public class CommonParam extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public Map<String, Object> getAll() {
        return this;
    }
}
