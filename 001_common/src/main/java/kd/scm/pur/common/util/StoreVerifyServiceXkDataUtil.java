/*
 * Writes verification results back into the unmatched quantities of purchase documents' material
 * entries. storeVerifyDataFactory picks the documents by relation: pur_instock, pur_receipt or
 * pur_return on its own, or both pur_instock and pur_return for purself. Each path loads the bills
 * having an entry whose srcentryid is a key of the verify entry map. storeVerifyData then adjusts
 * unmatchqty and unmatchbaseqty on the matching entries and saves the bills through
 * SRMStoreDataTraceHelper. When adding, an empty load fails with KDException
 * VERIFYSERVICE_CODE_003; for purself, an empty return-bill load is first repeated three times.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.common.consts.APVerifyEntryVo;

public final class StoreVerifyServiceXkDataUtil {
    private static Log log = LogFactory.getLog(StoreVerifyServiceXkDataUtil.class);

    private static Set<String> scVerifyRelations = new HashSet<>(4);

    static {
        scVerifyRelations.add("appurin");
        scVerifyRelations.add("appurreced");
        scVerifyRelations.add("appurreturn");
        scVerifyRelations.add("purself");
    }

    /**
     * 协同关联关系，更新对应的星瀚数据包。
     *
     * @param verifyRelation     核销关联关系
     * @param verifyEntryModelMap 协同模块的核销明细
     * @param isAdd                               是否已核销
     */
    public static void storeVerifyDataFactory(String verifyRelation, Set<Long> verifyBillIds, Map<String,
            APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
        // A null verifyRelation makes this switch throw NullPointerException. Unknown names fall
        // to default and change nothing, so only the four names accepted by checkVerifyRelation
        // have any effect.
        switch (verifyRelation) {
            // 更新入库通知单相关数据包
            case "appurin":
                // The same entity name is passed both as the verify entity and as the store entity
                // to load.
                storeApVerifyData("pur_instock", "pur_instock", verifyBillIds, verifyEntryModelMap, isAdd);
                break;
            case "appurreced":
                // 更新签收相关数据包
                storeApVerifyData("pur_receipt","pur_receipt",verifyBillIds,verifyEntryModelMap,isAdd);
                break;
            // 更新采购退货单相关数据包
            case "appurreturn":
                storeApVerifyData("pur_return","pur_return",verifyBillIds,verifyEntryModelMap,isAdd);
                break;
            case "purself":
                // 入库通知、采购退货都更新
                storeApPurSelf(verifyBillIds,verifyEntryModelMap,isAdd);

                break;
            default:
                break;
        }
    }

    /**
     * 校验当前单据核销关联关系
     *
     * @param relation 核销关联关系
     */
    public static Boolean checkVerifyRelation(String relation) {
        Boolean verifyFlag = Boolean.FALSE;
        // Null, blank and unknown names give FALSE; contains is exact, so case and surrounding
        // spaces matter.
        if (relation != null && !relation.trim().isEmpty() && scVerifyRelations.contains(relation)) {
            verifyFlag = Boolean.TRUE;
        }
        return verifyFlag;
    }
    /**
     * 来源协同，更新入库通知单相关数据包（包含签收、采购退货单）
     */
    private static void storeApVerifyData(String verifyEntity, String storeEntity, Set<Long> verifyBillIds,
                                                                       Map<String, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
        // 获取相关单据进行更新数据包
        DynamicObject[] storeBills = BusinessDataServiceHelper.load(
                storeEntity,
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
                new QFilter[]{
                        new QFilter("materialentry.srcentryid", "in", verifyEntryModelMap.keySet())
                });
        // When adding, finding no bill means there is nothing to reduce, so the call throws
        // instead of returning quietly.
        if (isAdd) {
            if (storeBills == null || storeBills.length <= 0) {
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
                        "StoreVerifyServiceXkDataUtil_1", "scm-pur-mservice",
                        new Object[0]);
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage), new Object[0]);
            }
            // 流程处理，通知单
            storeVerifyData(isAdd, verifyEntryModelMap, storeBills);
        } else {
            // When reversing, an empty load is accepted: storeVerifyData changes nothing and saves
            // an empty array.
            storeVerifyData(isAdd, verifyEntryModelMap, storeBills);
        }
    }

    /**
     * 来源协同，更新入库通知单、采购退货单相关数据包
     */
    private static void storeApPurSelf(Set<Long> verifyBillIds,
                                                                               Map<String, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
        // Both loads use the same srcentryid filter, so one verify entry key can match rows in
        // both document types.
        DynamicObject[] purInstock = BusinessDataServiceHelper.load(
                "pur_instock",
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
                new QFilter[]{
                        new QFilter("materialentry.srcentryid", "in", verifyEntryModelMap.keySet())
                });
        DynamicObject[] purReturn = BusinessDataServiceHelper.load(
                "pur_return",
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
                new QFilter[]{
                        new QFilter("materialentry.srcentryid", "in", verifyEntryModelMap.keySet())
                });
        // Holds one text per retry attempt for the warning logged below.
        Collection<String> logStoreList = new ArrayList<>(8);
        StringBuilder logString = null;
        // 新增时未查到退货单则重试加载，并记录重试日志
        if (isAdd && purReturn.length == 0) {
            AtomicInteger retryCount = new AtomicInteger(0);
            int maxRetry = 3;
            Long sleepMillis = 100L;
            // getAndIncrement tests the count before increasing it, so the loop runs three times
            // and its texts start with 1, 2 and 3. The loop does not stop early when a reload
            // finds bills, so it waits about 300 ms in total.
            while (retryCount.getAndIncrement() < maxRetry) {
                logString = new StringBuilder();
                logString.append(retryCount.get());
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    // An interruption is recorded in the log text and the thread keeps its interrupt
                    // status, so the later sleeps end at once.
                    logString.append(e.getMessage());
                    Thread.currentThread().interrupt();
                }
                logStoreList.add(logString.toString());
                purReturn = BusinessDataServiceHelper.load(
                        "pur_return",
                        "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
                        new QFilter[]{
                                new QFilter("materialentry.srcentryid", "in", verifyEntryModelMap.keySet())
                        });
            }
        }
        // The list is written even when no retry happened, and is then an empty JSON array.
        if (log.isWarnEnabled()) {
            log.warn("storeApPurSelf#logStoreList{}", SerializationUtils.toJsonString(logStoreList));
        }
        if (isAdd) {
            // purself needs both document types when adding; if either load is empty, the call
            // fails before any bill is changed or saved.
            if (purInstock == null || purInstock.length <= 0 || purReturn == null || purReturn.length <= 0) {
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
                        "StoreVerifyServiceXkDataUtil_1", "scm-pur-mservice",
                        new Object[0]);
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage), new Object[0]);
            }
            // 流程处理，通知单
            storeVerifyData(isAdd, verifyEntryModelMap, purInstock);
            // 处理退货单
            storeVerifyData(isAdd, verifyEntryModelMap, purReturn);
        } else {
            // When reversing, both arrays are processed and saved even if one or both are empty.
            storeVerifyData(isAdd, verifyEntryModelMap, purInstock);
            storeVerifyData(isAdd, verifyEntryModelMap, purReturn);
        }
    }
    /**
     * 核销协同，更新其他相关单据数据包
     */
    private static void storeVerifyData(Boolean isAdd, Map<String, APVerifyEntryVo> verifyEntryModelMap,
                                         DynamicObject[] storeData) {
        // Each bill passed in is saved after the loop, whether or not any of its entries matched.
        for (DynamicObject bill : storeData) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryRow : materialentry) {
                // The map is keyed by strings, so srcentryid is read with getString to match.
                // Entries whose source ID is not a key are left unchanged.
                String srcentryid = entryRow.getString("srcentryid");
                APVerifyEntryVo apVerifyEntryVo = verifyEntryModelMap.get(srcentryid);
                if (apVerifyEntryVo != null) {
                    // 核销数量取绝对值处理，计算过程 A - (A - B + C) = B - C（B为未核销数量，C为核销数量）
                    BigDecimal qty = entryRow.getBigDecimal("qty");
                    BigDecimal basicQty = entryRow.getBigDecimal("basicqty");
                    BigDecimal unmatchqty = entryRow.getBigDecimal("unmatchqty");
                    BigDecimal unmatchbaseqty = entryRow.getBigDecimal("unmatchbaseqty");
                    BigDecimal verifyQty = apVerifyEntryVo.getVerifyQty();
                    BigDecimal verifyBaseQty = apVerifyEntryVo.getVerifyBaseQty();
                    // Both branches use the absolute verify quantity, so its sign is ignored. With
                    // qty 10, unmatchqty 6 and verifyQty -4, adding gives 10 - (10 - 6 + 4) = 2,
                    // which is 6 - 4, and the base quantities follow the same pattern.
                    if (isAdd) {
                        entryRow.set("unmatchqty", qty.subtract(
                                qty.subtract(unmatchqty).add(verifyQty.abs())));
                        entryRow.set("unmatchbaseqty", basicQty.subtract(
                                basicQty.subtract(unmatchbaseqty).add(verifyBaseQty.abs())));
                    } else {
                        // Reversing adds the quantity back with no upper limit: with unmatchqty 2
                        // and verifyQty 4 the result is 6.
                        entryRow.set("unmatchqty", unmatchqty.add(verifyQty.abs()));
                        entryRow.set("unmatchbaseqty", unmatchbaseqty.add(verifyBaseQty.abs()));
                    }
                }
            }
        }
        //保存数据包
        SRMStoreDataTraceHelper.saveStoreData(storeData);
    }
}
