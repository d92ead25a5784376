package kd.scm.pur.common.constant;

/**
 * @description 采购ERP域之间协同常量类
 */
public class PurDomainJointConstant {

    /**
     * ERP单据来源类型 – 属性转换 propertyconvert
     */
    public static final String ERP_SRCBILLTYPE_PROPERTYCONVERT = "propertyconvert";

    /**
     * ERP单据来源类型 – 收料通知单 PUR_ReceiveBill
     */
    public static final String ERP_SRCBILLTYPE_PURRECEIVEBILL = "PUR_ReceiveBill";

    /**
     * ERP单据来源类型 – STK_InStock
     */
    public static final String ERP_SRCBILLTYPE_STKINSTOCK = "STK_InStock";

    /**
     * ERP单据来源类型 – 退料通知单 PUR_MRB
     */
    public static final String ERP_SRCBILLTYPE_PURMRB = "PUR_MRB";

}
