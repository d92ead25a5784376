/*
 * Rechecks the invoiceable quantity of entry rows when the operation key is agreecheck, confirm or
 * submit, or the operation type is submit, statusconvert or audit. First it groups every row's
 * source entry id under its source bill type. It then asks PurAvailableCheckBasicQtyHelper once
 * for the current available quantities, keyed by source entry id. Last, it compares each row's
 * unmatchqty with that value; where they differ, it stores the new value in the operation option
 * under the row id and adds a warning. preparePropertys declares the fields these steps read, so
 * they are loaded.
 */
package kd.scm.pur.opplugin.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.pur.business.PurAvailableCheckBasicQtyHelper;

/**
 * 验证可开票数
 */
public final class PurCheckMatchQtyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateType = this.getOperateType();
        String operateKey = this.getOperateKey();
        Collection<String> operateKeys = new HashSet<>(16);
        operateKeys.add("agreecheck");
        operateKeys.add("confirm");
        operateKeys.add("submit");
        Collection<String> operateTypes = new HashSet<>(16);
        operateTypes.add("submit");
        operateTypes.add("statusconvert");
        operateTypes.add("audit");
        // The validator stops only when neither the key nor the type is listed; for example, key
        // "save" with type "audit" still runs the check.
        if (!operateKeys.contains(operateKey)) {
            if (!operateTypes.contains(operateType)) {
                return;
            }
        }
        //组装数据
        Map<String, String> customParamMap = new HashMap<>(16);
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            String srcBillType = row.getString("srcbilltype");
            DynamicObject businesstype = row.getDynamicObject("businesstype_in");
            // Purchase-instock sources with a PM/OM business type are filed under
            // im_mdc_omcmplinbill, so their ids are queried as outsourcing completion bills.
            if (CheckUtils.isPurInstock(srcBillType) && (BussinessTypeUtils.checkIsPmOmBussinessType(businesstype))) {
                srcBillType = "im_mdc_omcmplinbill";
            }
            Collection<Long> srcEntryIds = checkData.get(srcBillType);
            if (srcEntryIds == null) {
                srcEntryIds = new HashSet<>(1024);
            }
            String srcEntryId = row.getString("srcentryid");
            // Rows with an empty srcentryid are skipped. The set is stored only once it holds an
            // id, so a bill type seen only with empty ids gets no map entry.
            if (!srcEntryId.isEmpty()) {
                srcEntryIds.add(Long.parseLong(srcEntryId));
                checkData.put(srcBillType, srcEntryIds);
            }
        }
        //获取主单的可开票数，
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        matchAvailableBasicQty.putAll(PurAvailableCheckBasicQtyHelper.assembleAvailableMatchQty(checkData, customParamMap));
        //判断可开票数前后是否一致
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            BigDecimal unMatchQty = row.getBigDecimal("unmatchqty");
            String seq = row.getString("seq");
            String srcEntryId = row.getString("srcentryid");
            // A row missing from the helper's result falls back to its own unmatchqty, so it
            // compares equal and raises no warning.
            BigDecimal availableQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unMatchQty);
            // compareTo ignores scale, so 5.00 and 5 count as equal and give no warning.
            if (availableQty.compareTo(unMatchQty) != 0) {
                //更新为最新值
                this.getOption().setVariableValue(row.getString("id"), availableQty.toPlainString());
                // Raised at Warning level, telling the user the old and new quantities for the
                // row's seq.
                this.addMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：可开票数量已从{1}变成{2}。", "PurCheckMatchQtyValidator_0", "scm-pur-opplugin", seq, unMatchQty.toPlainString(), availableQty.toPlainString()), ErrorLevel.Warning);
            }
        }
    }
    /**
     * Entry entity whose seq field preparePropertys requests.
     */
    public String getEntityKey() {
        return "materialentry";
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add(getEntityKey() + ".seq");
        propertys.add("linetype1");
        propertys.add("jointdatachannelid");
        propertys.add("srcbilltype");
        propertys.add("srcentryid");
        propertys.add("unmatchqty");//可开票数量
        propertys.add("businesstype_in");
        return propertys;
    }
}
