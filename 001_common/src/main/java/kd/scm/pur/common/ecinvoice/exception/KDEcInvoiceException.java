package kd.scm.pur.common.ecinvoice.exception;

import kd.bos.exception.KDBizException;

/**
 * @description 电商开票异常：the message is shown to the user.
 */
public class KDEcInvoiceException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDEcInvoiceException(String message) {
        super(message);
    }
}
