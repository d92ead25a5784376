package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the host's plain distributed-transaction answer.
 */
public class CommonDtxResponse extends DtxResponse {
    private static final long serialVersionUID = 1L;
}
