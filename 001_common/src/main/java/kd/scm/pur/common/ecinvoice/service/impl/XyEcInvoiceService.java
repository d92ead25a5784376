/*
 * Adapts the generic invoice flow in GenericEcInvoiceService to the ECPLATFORM_XY platform.
 * packageEcSubmitParam adds only the three-level address codes, a fixed town, today's date and the
 * invoice amount to the base parameters. parseResult maps this platform's success flag to HANDLING
 * or INVOICEFAILED and records the message on failure. Receipt confirmation keeps the base
 * doConfirmRec. afterDoConfirmRec only shows a tip when no confirmation result was produced.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

/**
 * @description 西域开票实现类
 */
public class XyEcInvoiceService extends GenericEcInvoiceService {

    private static final Log log = LogFactory.getLog(XyEcInvoiceService.class.getName());

    @Override
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // Unlike the CG and DL services, this one sets no amount or tax fields; only address,
        // date, settlement id and invoice price are added on top of the base object.
        EcInvSubmitParam ecInvSubmitParam = super.packageEcSubmitParam(model, reportDyoCol);
        // 获取开票金额
        BigDecimal invoiceAmount = getInvoiceAmount(reportDyoCol);
        // 接口需要长地址，因此要取长编码
        String ecAddressNum = AddressUtil.getLongNumber(Long.parseLong(model.getValue("revaddress").toString()), EcPlatformEnum.ECPLATFORM_XY.getVal());
        // The revaddress value must be non-null and numeric for the line above to succeed. The
        // split code then needs at least three parts, read as province, city and county.
        String[] ecAddress = getEcAddress(ecAddressNum);
        if (ecAddress.length < 3) {
            log.error("@@@kd.scm.pur.formplugin.util.PurNewEcInvoiceHelper.invoiceSubmit西域开票异常：地址没有3级编码。");
            throw new KDEcInvoiceException(ResManager.loadKDString("西域开票异常：地址没有3级编码。","XyEcInvoiceService_0","scm-pur-common", new Object[0]));
        }
        // 区域编码
        int billToProvinceId = 0;
        int billToCityId = 1;
        int billToCountyId = 2;
        ecInvSubmitParam.setBillToProvince(ecAddress[billToProvinceId]);
        ecInvSubmitParam.setBillToCity(ecAddress[billToCityId]);
        ecInvSubmitParam.setBillToCounty(ecAddress[billToCountyId]);
        // The town level is not taken from the address code and is always sent as "0".
        ecInvSubmitParam.setBillToTown("0");
        ecInvSubmitParam.setSettlementId(ecInvSubmitParam.getMarkId());
        // The date is today's date in the JVM default time zone, in yyyy-MM-dd form.
        ecInvSubmitParam.setInvoiceDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // toPlainString keeps the amount out of exponent notation, so 1E+3 becomes "1000".
        ecInvSubmitParam.setInvoicePrice(invoiceAmount.toPlainString());
        return ecInvSubmitParam;
    }

    @Override
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {
        EcInvSubmitResult ecInvSubmitResult = super.parseResult(ecInvSubmitParam, res);
        // The response must contain an entry under this platform's value, because the success flag
        // and the message come from it.
        Map<String, Object> resultMap = res.get(EcPlatformEnum.ECPLATFORM_XY.getVal());
        ecInvSubmitResult.setSuccess((Boolean) resultMap.get("success"));
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.HANDLING.getVal());
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            List<String> errorInfos = new ArrayList<>();
            // Replaces the error info with a single line of the form "<now()>:<resultMessage>".
            errorInfos.add(now() + ":" + resultMap.get("resultMessage"));
            ecInvSubmitResult.setErrorInfo(errorInfos);
        }
        ecInvSubmitResult.setPlatform(EcPlatformEnum.ECPLATFORM_XY.getVal());
        return ecInvSubmitResult;
    }

    @Override
    public String getPlatform() {
        return EcPlatformEnum.ECPLATFORM_XY.getVal();
    }

    @Override
    public String getEcOrderEntityKey() {
        return "pbd_order_xy";
    }

    @Override
    protected void afterDoConfirmRec(ApiResult<List<EcConfirmInfo>> apiResult, IFormView view) {
        // A null result shows the tip that these orders need no receipt confirmation. A non-null
        // result shows nothing.
        if (apiResult == null) {
            view.showTipNotification(ResManager.loadKDString("西域商城订单无需确认收货。", "GenericEcInvoiceService_20", "scm-pur-common", new Object[0]));
        }
    }
}
