package kd.scm.common.helper.multisystemjoint.param;

import java.io.Serializable;

/**
 * Stand-in for the outside library's description of the call a joint scene sends to another
 * system; the kind of call is the subclass.
 */
public abstract class ScMultiParamArgs implements Serializable {
    private static final long serialVersionUID = 1L;
}
