package kd.scm.pur.common.constant;

/**
 * @description 采购入库业务方向常量类
 */
public class PurInstockBusinessdirect {

    /**
     * 正常入库
     */
    public static final String NORMAL = "normal";

    /**
     * 退货入库
     */
    public static final String RETURN = "return";
}
