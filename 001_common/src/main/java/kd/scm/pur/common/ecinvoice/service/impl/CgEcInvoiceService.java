/*
 * Adapts the generic invoice flow in GenericEcInvoiceService to the ECPLATFORM_CG platform.
 * packageEcSubmitParam takes the parameter object the base class built and fills in the fields
 * this platform needs. It also splits the receiving address into province, city and county codes,
 * and it rejects any address with fewer than three levels. parseResult reads this platform's entry
 * from the response and sets the invoice state to HANDLING or INVOICEFAILED. doConfirmRec calls
 * the receipt confirmation API once for each child order and collects only the failures.
 * packageEcInvoiceInfo marks every synced invoice as successful.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceInfo;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

import net.sf.json.JSONObject;

/**
 * @description 电商平台开票实现类
 */
public class CgEcInvoiceService extends GenericEcInvoiceService {

    private static final Log log = LogFactory.getLog(CgEcInvoiceService.class.getName());

    @Override
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The base call must run first: the copies below read title, billToAddress and
        // billToContact from the object it returns.
        EcInvSubmitParam ecInvSubmitParam = super.packageEcSubmitParam(model, reportDyoCol);
        //发票内容
        ecInvSubmitParam.setBizInvoiceContent(ResManager.loadKDString("明细", "CgEcInvoiceService_0", "scm-pur-common", new Object[0]));
        //开票公司
        ecInvSubmitParam.setBillToParty(ecInvSubmitParam.getTitle());
        //收票人地址
        ecInvSubmitParam.setInvoiceAddress(ecInvSubmitParam.getBillToAddress());
        //收票人电话
        ecInvSubmitParam.setInvoicePhone(ecInvSubmitParam.getBillToContact());
        // 获取开票金额
        BigDecimal invoiceAmount = getInvoiceAmount(reportDyoCol);
        // 接口需要长地址，因此要取长编码
        String ecAddressNum = AddressUtil.getLongNumber(Long.parseLong(model.getValue("revaddress").toString()), EcPlatformEnum.ECPLATFORM_CG.getVal());
        // The revaddress value must be non-null and numeric, or the line above fails before this
        // point. Positions 0, 1 and 2 of the split code are used as province, city and county, so
        // at least three parts are required.
        String[] ecAddress = getEcAddress(ecAddressNum);
        if (ecAddress.length < 3) {
            log.error("@@@开票异常：地址没有3级编码。");
            throw new KDEcInvoiceException(ResManager.loadKDString("地址没有3级编码。" ,"CgEcInvoiceService_1","scm-pur-common", new Object[0]));
        }
        // 区域编码
        int billToProvinceId = 0;
        int billToCityId = 1;
        int billToCountyId = 2;
        ecInvSubmitParam.setBillToProvince(ecAddress[billToProvinceId]);
        ecInvSubmitParam.setBillToCity(ecAddress[billToCityId]);
        ecInvSubmitParam.setBillToCounty(ecAddress[billToCountyId]);
        // Only three address levels are taken from the code, so the town level is always sent as
        // the fixed value "0".
        ecInvSubmitParam.setBillToTown("0");
        ecInvSubmitParam.setSettlementId(ecInvSubmitParam.getMarkId());
        // The date is today's date in the JVM default time zone, formatted like 2024-01-31.
        ecInvSubmitParam.setInvoiceDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // toPlainString avoids exponent notation: an amount held as 1E+3 is sent as "1000", not
        // "1E+3".
        ecInvSubmitParam.setInvoicePrice(invoiceAmount.toPlainString());
        ecInvSubmitParam.setAmount(getAmount(reportDyoCol));
        ecInvSubmitParam.setTax(getTax(reportDyoCol));
        return ecInvSubmitParam;
    }

    @Override
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {
        EcInvSubmitResult ecInvSubmitResult = super.parseResult(ecInvSubmitParam, res);
        // The response map must contain an entry under this platform's value; the success flag and
        // the message are read from that entry.
        Map<String, Object> resultMap = res.get(EcPlatformEnum.ECPLATFORM_CG.getVal());
        ecInvSubmitResult.setSuccess((Boolean) resultMap.get("success"));
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.HANDLING.getVal());
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            List<String> errorInfos = new ArrayList<>();
            // Builds a new one-element list in the form "<now()>:<resultMessage>" and sets it as
            // the error info on the result.
            errorInfos.add(now() + ":" + resultMap.get("resultMessage"));
            ecInvSubmitResult.setErrorInfo(errorInfos);
        }
        ecInvSubmitResult.setPlatform(EcPlatformEnum.ECPLATFORM_CG.getVal());
        return ecInvSubmitResult;
    }

    @Override
    public String getEcOrderEntityKey() {
        return "pbd_order_cg";
    }

    @Override
    public String getPlatform() {
        return EcPlatformEnum.ECPLATFORM_CG.getVal();
    }
    /**
     * @description 封装数据-同步后置
     * @param emalStatusMap 电子档数据
     * @param ecInvoiceInfo 统一封装对象
     */
    @Override
    public EcInvoiceInfo packageEcInvoiceInfo(EcInvoiceInfo ecInvoiceInfo, JSONObject invoiceJo, Map<String, EmalStatus> emalStatusMap) {
        // Whatever state the base class sets is overwritten, so every invoice passed through here
        // ends up as INVOICESUCCESS.
        ecInvoiceInfo = super.packageEcInvoiceInfo(ecInvoiceInfo, invoiceJo, emalStatusMap);
        //视为开票成功
        ecInvoiceInfo.setInvoiceState(PurEcInvoiceEnum.INVOICESUCCESS.getVal());
        return ecInvoiceInfo;
    }

    /**
     * @description 确认收货
     * @param ecConfirmRecParam 确认收货入参
     */
    @Override
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {
        // Both maps are created once before the loop. params always holds the single platform key
        // pointing to platformParams, and "orderId" is overwritten on each pass. As a result, each
        // API call sends only the current order id.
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
            // Boolean.parseBoolean returns false for null or any text other than "true", so a
            // missing success flag counts as a failure.
            if (!Boolean.parseBoolean(resMap.get("success"))) {
                confirmMap.put("errorMsg", resMap.get("message"));
                confirmMap.put("confirmState", "2");
                confirmMap.put("childOrderId", orderId);
                ecConfirmInfos.add(new EcConfirmInfo(confirmMap));
            }
        }
        //ecConfirmInfos为空，代表已全部确认收货，否则为确认收货失败的订单
        apiResult.setSuccess(true);
        // Success is always true here. The caller must check the list: if it is empty, every order
        // was confirmed; otherwise it holds one entry per order that failed.
        apiResult.setResult(ecConfirmInfos);
        return apiResult;
    }
}
