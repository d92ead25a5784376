package kd.bos.kdtx.common.invoke;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host's distributed-transaction answer: named values.
 */
public class DtxResponse extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
