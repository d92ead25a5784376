/*
 * Reopens closed delivery schedule rows after checking them against the quantities of their source
 * documents. onPreparePropertys loads the quantity, order, source and promise fields that the
 * later steps read. beforeExecuteOperationTransaction sums the reopened quantity per source line
 * and asks PurOrderBillHelper whether each source line can take it. It then drops the rows that
 * cannot, and cancels the whole operation when no rows are left. It also stores the row ids in the
 * operate option under "deliveryScheduleSuccessRows", and endOperationTransaction reads them back
 * to drive the quantity write-back, so both hooks rely on the same option.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pur.business.PurDeliveryScheduleHelper;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * 采购交货计划行反关闭
 */
public final class PurDeliveryScheduleRowUnCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");// 数量
        fieldKeys.add("basicqty");// 基本单位数量
        fieldKeys.add("poentryid");// 订单行id
        fieldKeys.add("pobillid");// 订单id
        fieldKeys.add("srcentryid");// 来源单据行
        fieldKeys.add("srcbillid");// 来源单据
        fieldKeys.add("entrystatus");// 行状态
        fieldKeys.add("promisestatus");// 承诺状态
        fieldKeys.add("promiseqty");// 承诺数量
        fieldKeys.add("promisebasicqty");// 承诺基本单位数量
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        //存储有效行，来源单据行：反关闭数量
        Map<Long, BigDecimal> srcVerifyMap = new LinkedHashMap<>(e.getValidExtDataEntities().size());
        //存储有效行ID
        List<Long> entryIds = new ArrayList<>(8);
        // Row ids are collected here from every row that is valid on entry, before the source
        // check below removes any.
        for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
            final DynamicObject row = extendedDataEntity.getDataEntity();
            entryIds.add((Long) row.getPkValue());
            String srcentryid = row.getString("srcentryid");
            // Rows without a source entry id are left out of the map, so they are never checked
            // and stay in the valid list.
            if (null != srcentryid && !srcentryid.isEmpty()) {
                Long srcEntryId = Long.parseLong(srcentryid);
                BigDecimal verifyQty = srcVerifyMap.get(srcEntryId);
                if (null != verifyQty) {
                    verifyQty = verifyQty.add(row.getBigDecimal("qty"));
                    srcVerifyMap.put(srcEntryId, verifyQty);
                } else {
                    verifyQty = row.getBigDecimal("qty");
                    srcVerifyMap.put(srcEntryId, verifyQty);
                }
            }
        }

        //校验数量
        if (!srcVerifyMap.isEmpty()) {
            // The result maps source entry ids to whether the summed quantity for that line may be
            // reopened.
            Map<Long, Boolean> verifySrcQty = PurOrderBillHelper.verifySrcQtyCanUnClose(srcVerifyMap);
            //判断是否有能反关闭的数据
            if (!verifySrcQty.isEmpty()) {
                Iterator<ExtendedDataEntity> dataEntityIterator = e.getValidExtDataEntities().iterator();
                while (dataEntityIterator.hasNext()) {
                    ExtendedDataEntity extendedDataEntity = dataEntityIterator.next();
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String srcentryid = dataEntity.getString("srcentryid");
                    //无来源单据行的数据不参与校验
                    if (null == srcentryid || srcentryid.isEmpty()) {
                        continue;
                    }
                    Boolean canUnClose = verifySrcQty.get(Long.parseLong(srcentryid));
                    // Every row on a failing source line is removed, even a row whose own quantity
                    // would fit, because the check was made on the sum.
                    if (!canUnClose) {
                        //不可反关闭，移出有效列表
                        dataEntityIterator.remove();
                    }
                }
                // Rows without a source stay in the list, so this cancel only happens when every
                // remaining row was removed by the check.
                if (e.getValidExtDataEntities().isEmpty()) {
                    //取消操作
                    e.setCancel(true);
                    String errorMessage = ResManager.loadKDString("关联交货计划数量已超出数量，反关闭失败。", "PurDeliveryScheduleRowUnCloseOp_0", "scm-pur-opplugin");
                    e.setCancelMessage(errorMessage);
                }

            } else {
                //全部不可反关闭
                //取消操作
                e.setCancel(true);
                String errorMessage = ResManager.loadKDString("关联交货计划数量已超出数量，反关闭失败。", "PurDeliveryScheduleRowUnCloseOp_0", "scm-pur-opplugin");
                e.setCancelMessage(errorMessage);
            }
        }

        //添加行ID
        getOption().setVariableValue("deliveryScheduleSuccessRows", SerializationUtils.toJsonString(entryIds));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // This value is set in beforeExecuteOperationTransaction on the same option; when it is
        // missing or empty, the id set stays empty.
        String deliveryScheduleSuccessRows = getOption().getVariableValue("deliveryScheduleSuccessRows");
        //成功行ID集合
        Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        if (!StringUtils.isEmpty(deliveryScheduleSuccessRows)) {
            // Duplicate ids in the JSON list collapse into one entry in the set.
            entryPrimaryKeyValues.addAll(SerializationUtils.fromJsonStringToList(deliveryScheduleSuccessRows, Long.class));
        }
        //回写数量
        PurDeliveryScheduleHelper.writeBackScheduleQty(e.getDataEntities(), entryPrimaryKeyValues, Boolean.FALSE);
    }

}
