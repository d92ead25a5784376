package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * Stand-in for another application's change-resume constants.
 */
public final class ChangeResumeFormConst {
    /** Operation variable: whether the change resume is written ("true" / "false"). */
    public static final String ENABLE_CHANGERESUME = "enablechangeresume";

    private ChangeResumeFormConst() {
    }
}
