/*
 * Keeps three problem-handling outcomes. Each pairs a localized description, loaded through
 * ResManager, with a one-letter code. toString joins the two as desc:value.
 */
package kd.scm.pur.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ProblemTypeEnum {

    CONFIRMED(getConfirmed(), "C"),
    PENDINGREFEEDBACK(getPendingRefeedback(), "D"),
    ICAPCACONFIRMED(getICAPCAConfirmed(), "E");

    private String value;
    private String desc;

    /**
     * The parameters come in (desc, value) order, which is the reverse of the field declarations.
     * So CONFIRMED stores value "C" and its loaded text as desc.
     */
    private ProblemTypeEnum(String desc, String value) {
        this.value = value;
        this.desc = desc;
    }

    private static String getConfirmed() {
        return ResManager.loadKDString("确认", "ProblemTypeEnum_1", "scm-pur-common", new Object[0]);
    }

    private static String getPendingRefeedback() {
        return ResManager.loadKDString("打回", "ProblemTypeEnum_2", "scm-pur-common", new Object[0]);
    }

    private static String getICAPCAConfirmed() {
        return ResManager.loadKDString("ICA和PCA确认。", "ProblemTypeEnum_3", "scm-pur-common", new Object[0]);
    }

    public String getValue() {
        return value;
    }
    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        // For CONFIRMED this gives the loaded text, then a colon, then C.
        return desc + ":" + value;
    }
}
