/*
 * Builds the purchase module's ErrorCode constants. Each code is the "pur." prefix joined to a
 * suffix, paired with a message loaded through ResManager.
 */
package kd.scm.pur.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class PurErrorCode {
    //插件code统一前缀
    public static final String PUR_ERROR_CODE_PREFIX = "pur.";
    //系统内部异常,传入message
    public static final ErrorCode SYSTEMERROR = purErrorCode("systemError", getSystemError());


    /**
     * 根据编码规范拼接错误码
     *
     * @param errorCode 错误码后缀
     * @param message 错误信息
     */
    private static final ErrorCode purErrorCode(String errorCode, String message) {
        // SYSTEMERROR gets the code "pur.systemError" and AUDITE gets "pur.confirmed".
        return new ErrorCode(PUR_ERROR_CODE_PREFIX + errorCode, message);
    }

    /** 系统内部异常 **/
    private static String getSystemError(){
        return ResManager.loadKDString("系统内部异常","PurErrorCode_0", "scm-pur-common", new Object[0]);
    }

	/** 审核操作 %s 为单据编号**/
	private static String getAudite() {
		// The message keeps its %s placeholder here, so whoever reports AUDITE must format the
		// bill number into it.
		return ResManager.loadKDString("单据%s不是提交状态，不能审核。", "PurErrorCode_1", "scm-pur-common",
				new Object[0]);
	}

	/** 反审核操作**/
	private static String getAnaduit() {
		return ResManager.loadKDString("单据%s不是审核状态或已确认，不能反审核。", "PurErrorCode_2", "scm-pur-common", new Object[0]);
	}

    /**
     * These constants are declared after their loaders, but static methods can be called whatever
     * their place in the file, so both get their messages during class initialization.
     */
    public static final ErrorCode AUDITE = purErrorCode("confirmed", getAudite());
    public static final ErrorCode ANADUIT = purErrorCode("unAduit", getAnaduit());
}
