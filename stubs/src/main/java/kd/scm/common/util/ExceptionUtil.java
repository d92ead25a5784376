package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the outside library's error text helpers.
 */
public class ExceptionUtil {

    public static String getStackTrace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static String wrapExceptionErrorInfo(Throwable error) {
        return error.getMessage() == null ? error.getClass().getName() : error.getMessage();
    }

    public static String getErrorInfoDetails(List<OperateErrorInfo> errorInfos) {
        StringBuilder text = new StringBuilder();
        for (OperateErrorInfo info : errorInfos) {
            text.append(info.getMessage()).append('\n');
        }
        return text.toString();
    }
}
