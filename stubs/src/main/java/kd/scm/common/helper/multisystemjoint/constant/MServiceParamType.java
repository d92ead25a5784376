package kd.scm.common.helper.multisystemjoint.constant;

/**
 * Stand-in for the outside library's way a joint call hands its parameters to the service:
 * GATHERMAP passes the whole parameter map as one argument.
 */
public enum MServiceParamType {
    GATHERMAP
}
