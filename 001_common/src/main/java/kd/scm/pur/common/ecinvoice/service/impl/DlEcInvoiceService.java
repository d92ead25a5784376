/*
 * Adapts the generic invoice flow in GenericEcInvoiceService to the ECPLATFORM_DL platform.
 * packageEcSubmitParam adds company name, email, an invoice count and a three-level address split
 * from the receiving address to the base parameters. It throws KDEcInvoiceException when the
 * address has fewer than three levels. parseResult maps this platform's success flag to HANDLING
 * or INVOICEFAILED. doConfirmRec sends one confirmation call per child order and returns only the
 * orders that failed.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

/**
 * @description 电商平台开票实现类
 */
public class DlEcInvoiceService extends GenericEcInvoiceService {

    private static final Log log = LogFactory.getLog(DlEcInvoiceService.class.getName());

    @Override
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The base object must be built first, because title and billToContact are copied from it
        // into the party, phone and company fields below.
        EcInvSubmitParam ecInvSubmitParam = super.packageEcSubmitParam(model, reportDyoCol);
        //发票内容
        ecInvSubmitParam.setBizInvoiceContent(ResManager.loadKDString("明细", "CgEcInvoiceService_0", "scm-pur-common", new Object[0]));
        //开票公司
        ecInvSubmitParam.setBillToParty(ecInvSubmitParam.getTitle());
        //收票人电话
        ecInvSubmitParam.setInvoicePhone(ecInvSubmitParam.getBillToContact());
        //公司名称
        ecInvSubmitParam.setCompanyName(ecInvSubmitParam.getTitle());
        //邮箱
        ecInvSubmitParam.setBillToEmail((String) model.getValue("email"));
        // The invoice count is the number of report rows, as text. For example, three rows give
        // "3" and an empty collection gives "0".
        ecInvSubmitParam.setInvoiceNum(String.valueOf(reportDyoCol.size()));
        // 获取开票金额
        BigDecimal invoiceAmount = getInvoiceAmount(reportDyoCol);
        // 接口需要省市区长地址，因此要取长编码
        String ecAddressNum = AddressUtil.getLongNumber(Long.parseLong(model.getValue("revaddress").toString()), EcPlatformEnum.ECPLATFORM_DL.getVal());
        // The long address code needs at least three parts, read as province, city and county at
        // positions 0 to 2. The revaddress value must be non-null and numeric, or the line above
        // throws first.
        String[] ecAddress = getEcAddress(ecAddressNum);
        if (ecAddress.length < 3) {
            log.error("@@@开票异常：地址没有3级编码。");
            throw new KDEcInvoiceException(ResManager.loadKDString("地址没有3级编码。","CgEcInvoiceService_1","scm-pur-common", new Object[0]));
        }
        // 区域编码
        int billToProvinceId = 0;
        int billToCityId = 1;
        int billToCountyId = 2;
        ecInvSubmitParam.setBillToProvince(ecAddress[billToProvinceId]);
        ecInvSubmitParam.setBillToCity(ecAddress[billToCityId]);
        ecInvSubmitParam.setBillToCounty(ecAddress[billToCountyId]);
        // The settlement id reuses the markId the base class put on the parameter object.
        ecInvSubmitParam.setSettlementId(ecInvSubmitParam.getMarkId());
        // The plain string form keeps amounts out of exponent notation, so 1E+3 is sent as "1000".
        ecInvSubmitParam.setInvoicePrice(invoiceAmount.toPlainString());
        ecInvSubmitParam.setAmount(getAmount(reportDyoCol));
        ecInvSubmitParam.setTax(getTax(reportDyoCol));
        return ecInvSubmitParam;
    }

    @Override
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {
        EcInvSubmitResult ecInvSubmitResult = super.parseResult(ecInvSubmitParam, res);
        // The response must contain an entry keyed by this platform's value, because the success
        // flag and the message are read from it.
        Map<String, Object> resultMap = res.get(EcPlatformEnum.ECPLATFORM_DL.getVal());
        ecInvSubmitResult.setSuccess((Boolean) resultMap.get("success"));
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.HANDLING.getVal());
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            List<String> errorInfos = new ArrayList<>();
            // The error info is replaced by a new single-entry list of the form
            // "<now()>:<resultMessage>".
            errorInfos.add(now() + ":" + resultMap.get("resultMessage"));
            ecInvSubmitResult.setErrorInfo(errorInfos);
        }
        ecInvSubmitResult.setPlatform(EcPlatformEnum.ECPLATFORM_DL.getVal());
        return ecInvSubmitResult;
    }

    @Override
    public String getEcOrderEntityKey() {
        return "pbd_order_dl";
    }

    @Override
    public String getPlatform() {
        return EcPlatformEnum.ECPLATFORM_DL.getVal();
    }

    /**
     * @Description 确认收货
     * @param ecConfirmRecParam 确认收货入参
     */
    @Override
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {
        // params holds only the platform key, and the shared platformParams map gets a new
        // "orderId" on each pass. Each API call therefore carries just one order id.
        Map<String, Object> params = new HashMap<>(ecConfirmRecParam.getEcChildOrderIds().size());
        Map<String, Object> platformParams = new HashMap<>(ecConfirmRecParam.getEcChildOrderIds().size());
        ApiResult<List<EcConfirmInfo>> apiResult = new ApiResult<>();
        List<EcConfirmInfo> ecConfirmInfos = new ArrayList<>();
        for (String orderId : ecConfirmRecParam.getEcChildOrderIds()) {
            platformParams.put("orderId", orderId);
            params.put(getPlatform(), platformParams);
            Map<String, Map<String, String>> res = EcGroupApiUtil.confirmOrderReceive(params);
            Map<String, Object> confirmMap = new HashMap<>();
            Map<String, String> resMap = res.get(getPlatform());
            // A missing or non-"true" success value parses as false, so the order is recorded as
            // failed along with the returned message.
            if (!Boolean.parseBoolean(resMap.get("success"))) {
                confirmMap.put("errorMsg", resMap.get("message"));
                confirmMap.put("confirmState", "2");
                confirmMap.put("childOrderId", orderId);
                ecConfirmInfos.add(new EcConfirmInfo(confirmMap));
            }
        }
        //ecConfirmInfos为空，代表已全部确认收货，否则为确认收货失败的订单
        apiResult.setSuccess(true);
        // Success is always set. An empty list means every order was confirmed, and each entry
        // marks one order that failed.
        apiResult.setResult(ecConfirmInfos);
        return apiResult;
    }
}
