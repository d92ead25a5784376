package kd.scm.common.ecapi.enums;

/**
 * Stand-in for the outside library's e-commerce platforms; the value is the platform code used as
 * the key of requests and responses.
 */
public enum EcPlatformEnum {
    ECPLATFORM_CG("cg"),
    ECPLATFORM_DL("dl"),
    ECPLATFORM_XY("xy"),
    ECPLATFORM_SUNING("suning"),
    ECPLATFORM_JD("jd"),
    ECPLATFORM_JDPRO("jdpro"),
    ECPLATFORM_SELF("self");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
