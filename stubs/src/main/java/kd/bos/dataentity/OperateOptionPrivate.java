package kd.bos.dataentity;

/**
 * Stand-in for the host's concrete operation option (what OperateOption.create() makes).
 */
public class OperateOptionPrivate extends OperateOption {
    private static final long serialVersionUID = 1L;
}
