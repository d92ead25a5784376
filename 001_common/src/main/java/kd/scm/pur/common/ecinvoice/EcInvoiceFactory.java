package kd.scm.pur.common.ecinvoice;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.pur.common.ecinvoice.service.impl.CgEcInvoiceService;
import kd.scm.pur.common.ecinvoice.service.impl.DlEcInvoiceService;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.common.ecinvoice.service.impl.XyEcInvoiceService;

/**
 * @description 电商开票服务工厂：the invoicing service of a platform, by platform code; a platform
 * without its own service gets the generic one.
 */
public final class EcInvoiceFactory {

    private EcInvoiceFactory() {
    }

    public static GenericEcInvoiceService getEcInvoiceServiceBySource(String source) {
        if (EcPlatformEnum.ECPLATFORM_CG.getVal().equals(source)) {
            return new CgEcInvoiceService();
        }
        if (EcPlatformEnum.ECPLATFORM_DL.getVal().equals(source)) {
            return new DlEcInvoiceService();
        }
        if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(source)) {
            return new XyEcInvoiceService();
        }
        return new GenericEcInvoiceService(source);
    }
}
