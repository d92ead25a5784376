/*
 * Resets the unmatched quantities on collaborative purchase bills after a verification is added or
 * cancelled; the work is done in executeUnMatchQty, not in doExecute. executeUnMatchQty reads the
 * verify relation, bill ids, entry ids and add flag from a parameter map. From the relation it
 * picks a source entity and one or two collaborative target entities. getVerifyScEntry follows the
 * BOTP tracker from the source entries to their target entries, and the target bills are loaded by
 * those entry ids. storeVerifyData then takes ERP unverified quantities from
 * PurStockAvailableMatchBasicQtyHelper, writes them onto each material entry and saves. It also
 * copies the quantity onto pur_check entries with invstatus A that point at those rows.
 */
package kd.scm.pur.service.kdtx;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.pur.business.PurStockAvailableMatchBasicQtyHelper;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;

/**
 * @Desc: 外购核销关闭/作废回退数量到采购入库单
 */
public final class PurStockUnMatchDataUpdateService extends BaseECService {
    private static final Log log = LogFactory.getLog(StoreVerifyServiceDataUtil.class);

    /**
     * 未使用，直接返回null。
     *
     * @param param
     * @param lastParam
     * @return DtxResponse
     */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        return null;
    }

    /**
     * 回退采购入库单可退数量
     *
     * @param paramMap 传入的关闭/作废单数据json字符串
     * @throws KDException
     */
    public void executeUnMatchQty(Map<String, Object> paramMap) throws KDException {
        // Without a verifyRelation the call does nothing; every other key is read only after this
        // check.
        Object verifyRelation = paramMap.get("verifyRelation");
        if (verifyRelation != null) {
            // Both id collections default to empty when their key is absent, so getVerifyScEntry
            // always gets arrays to pass to the tracker.
            Collection<Long> verifyBillIds = new HashSet<>(1024);
            Object verifyBillIdsString = paramMap.get("verifyBillIds");
            if (verifyBillIdsString != null) {
                verifyBillIds = SerializationUtils.fromJsonString(verifyBillIdsString.toString(),
                        Collection.class);
            }

            Object executeDataString = paramMap.get("executeData");
            // Only the text true, in any letter case, gives true; a missing isAdd becomes the
            // string "null" and so false, which selects the cancel path with no empty-result
            // check.
            Boolean isAdd = Boolean.valueOf(String.valueOf(paramMap.get("isAdd")));
            Collection<Long> verifyEntryIds = new HashSet<>();
            if (executeDataString != null && !paramMap.isEmpty()) {
                verifyEntryIds = SerializationUtils.fromJsonString(executeDataString.toString(),
                        Collection.class);
            }

            // The relation picks the source entity and the entity written: appurin and appurreturn
            // both trace from im_purinbill but write pur_instock or pur_return, appurreced traces
            // im_purreceivebill and writes pur_receipt, purself writes both pur_instock and
            // pur_return, and any other value is ignored.
            switch (String.valueOf(verifyRelation)) {
                case "appurin":
                    storeApVerifyData("im_purinbill", "pur_instock", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "appurreced":
                    storeApVerifyData("im_purreceivebill", "pur_receipt", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "appurreturn":
                    storeApVerifyData("im_purinbill", "pur_return", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "purself":
                    storeApPurSelf(verifyBillIds, verifyEntryIds, isAdd);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按关联关系查询协同单据并回写未匹配数量
     *
     * @param verifyEntity   核销来源单据实体
     * @param storeEntity    待回写的协同单据实体
     * @param verifyBillIds  核销单据ID集合
     * @param verifyEntryIds 核销分录ID集合
     * @param isAdd          true是增加核销，false是取消核销
     */
    private void storeApVerifyData(String verifyEntity, String storeEntity, Collection<Long> verifyBillIds,
                                   Collection<Long> verifyEntryIds, Boolean isAdd) {
        // Only target entries whose tracked source entry is in verifyEntryIds come back, so the
        // load below fetches just the bills holding those entries.
        Set<Long> verifyScEntry = getVerifyScEntry(verifyEntity, "billentry", verifyBillIds, verifyEntryIds);
        DynamicObject[] storeBills = BusinessDataServiceHelper.load(storeEntity,
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,"
                        + "materialentry.qty,materialentry.basicqty,materialentry.srcbilltype,"
                        + "materialentry.srcentryid,materialentry.jointdatachannelid",
                new QFilter[]{new QFilter("materialentry.id", "in",
                        verifyScEntry)});
        // When adding, finding no collaborative bill throws VERIFYSERVICE_CODE_003 instead of
        // writing nothing; when cancelling, even an empty array goes on to storeVerifyData.
        if (isAdd) {
            if (storeBills == null || storeBills.length <= 0) {
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
                        "PurStockUnMatchDataUpdateService_0", "scm-pur-mservice", new Object[0]);
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage), new Object[0]);
            }
            storeVerifyData(verifyEntity, storeBills);
        } else {
            storeVerifyData(verifyEntity, storeBills);
        }
    }

    /**
     * 解决处理自制单和最后一段采购合并的问题,存在无法判断溯源关系的问题
     *
     * @param verifyBillIds  核销单据ID集合
     * @param verifyEntryIds 核销分录ID集合
     * @param isAdd          true是增加核销，false是取消核销
     */
    private void storeApPurSelf(Collection<Long> verifyBillIds, Collection<Long> verifyEntryIds, Boolean isAdd) {
        // 采购物料清单
        String selectFields = "materialentry.id,"
                + "materialentry.unmatchqty,"
                + "materialentry.unmatchbaseqty,"
                + "materialentry.qty,"
                + "materialentry.basicqty,"
                + "materialentry.srcbilltype,"
                + "materialentry.srcentryid,materialentry.jointdatachannelid";
        // The same target entry set is used for both pur_instock and pur_return; each load returns
        // only bills whose entries fall in it.
        Set<Long> verifyScEntry = getVerifyScEntry("im_purinbill", "billentry", verifyBillIds, verifyEntryIds);
        DynamicObject[] purInstock = BusinessDataServiceHelper.load("pur_instock",
                "billno," + selectFields,
                new QFilter[]{new QFilter("materialentry.id", "in",
                        verifyScEntry)});
        DynamicObject[] purReturn = BusinessDataServiceHelper.load("pur_return",
                "billno," + selectFields,
                new QFilter[]{new QFilter("materialentry.id", "in", verifyScEntry)});
        if (isAdd) {
            // 尝试 3 次
            if (null == purReturn || purReturn.length == 0) {
                // getAndIncrement returns 0, 1 and 2 before reaching 3, so at most three retries
                // run, each after a 100 ms sleep and logged as attempt 1 to 3; the tracker is
                // queried again each time so target rows that appear later are found, and the loop
                // leaves as soon as pur_return has rows.
                final AtomicInteger atomicInteger = new AtomicInteger(0);
                final int maxRetry = 3;
                final Long sleepMillis = 100L;
                while (atomicInteger.getAndIncrement() < maxRetry) {
                    if (log.isDebugEnabled()) {
                        log.debug("storeApPurSelf，第几次重试" + atomicInteger.get());
                    }
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, so later sleeps return at once, but the
                        // reload in this pass still runs.
                        log.error(ExceptionUtil.getStackTrace(e));
                        Thread.currentThread().interrupt();
                    }
                    verifyScEntry = getVerifyScEntry("im_purinbill", "billentry", verifyBillIds, verifyEntryIds);
                    purReturn = BusinessDataServiceHelper.load("pur_return",
                            "billno," + selectFields,
                            new QFilter[]{new QFilter("materialentry.id", "in",
                                    verifyScEntry)});
                    if (purReturn.length > 0) {
                        break;
                    }
                }
            }
        }
        // On add both lists must be non-empty after the retries; purInstock is not reloaded by the
        // retry loop, so it rests on the first load.
        if (isAdd) {
            if (purInstock == null || purInstock.length <= 0 ||
                    purReturn == null || purReturn.length <= 0) {
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
                        "PurStockUnMatchDataUpdateService_0", "scm-pur-mservice", new Object[0]);
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage), new Object[0]);
            }
            // Both lists are written with im_purinbill as the source bill type, since both were
            // traced from the same inbound entries.
            storeVerifyData("im_purinbill", purInstock);
            storeVerifyData("im_purinbill", purReturn);
        } else {
            storeVerifyData("im_purinbill", purInstock);
            storeVerifyData("im_purinbill", purReturn);
        }
    }

    /**
     * @param executeEntity 协同核销传入待执行的entity
     * @param storeData     当前执行单据信息
     */
    private void storeVerifyData(String executeEntity, DynamicObject[] storeData) {
        // customParamMap carries only srcbilltype, set to the source entity, into the ERP quantity
        // lookup.
        Map<String, String> customParamMap = new HashMap<>(16);
        // Entries of all bills are gathered first so the ERP lookup runs once for the whole batch
        // rather than per bill.
        Collection<DynamicObject> allRows = new HashSet<>(1024);
        for (DynamicObject bill : storeData) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            allRows.addAll(materialentry);
        }
        List<DynamicObject> queryStockData = PurStockAvailableMatchBasicQtyHelper.assembleJointBill(allRows);
        customParamMap.put("srcbilltype", executeEntity);
        // The result is keyed by source entry id as text, matched against each row's srcentryid
        // below, and each value holds unverifyqty and unverifybaseqty.
        Map<String, Map<String, BigDecimal>> matchERPAvailableDataMap = PurStockAvailableMatchBasicQtyHelper
                .getErpMatchBasicQty(queryStockData, customParamMap);
        Map<String, BigDecimal> stepBasicQty = null;
        DynamicProperty unMatchQtyPro = null;
        DynamicProperty unMatchBaseQtyPro = null;
        Map<String, Map<String, BigDecimal>> stockEntryUnMatchQtyMap = new HashMap<>(1024);
        for (DynamicObject bill : storeData) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            unMatchQtyPro = materialentry.getDynamicObjectType().getProperty("unmatchqty");
            unMatchBaseQtyPro = materialentry.getDynamicObjectType().getProperty("unmatchbaseqty");
            for (DynamicObject row : materialentry) {
                String srcEntryId = row.getString("srcentryid");
                stepBasicQty = matchERPAvailableDataMap.get(srcEntryId);
                // Rows without an ERP match keep their current quantities and are not passed on to
                // pur_check. Example: unverifyqty 40 and unverifybaseqty 400 set unmatchqty 40 and
                // unmatchbaseqty 400 on the row, and the row's id is mapped to that pair.
                if (stepBasicQty != null) {
                    unMatchQtyPro.setValue(row, stepBasicQty.get("unverifyqty"));
                    unMatchBaseQtyPro.setValue(row, stepBasicQty.get("unverifybaseqty"));
                    stockEntryUnMatchQtyMap.put(row.getString("id"), stepBasicQty);
                }
            }
        }
        // The collaborative bills are saved here, before pur_check is queried.
        SRMStoreDataTraceHelper.saveStoreData(storeData);

        // 同步更新关联的pur_check单据未匹配数量
        Collection<Long> checkIds = new HashSet<>();
        // The keys are the updated rows' id strings, so only pur_check entries whose srcentryid
        // names one of those rows, on bills with invstatus A, are refreshed.
        QFilter qFilter = new QFilter("materialentry.srcentryid", "in", stockEntryUnMatchQtyMap.keySet());
        qFilter.and("invstatus", "=", "A");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PurStockUnMatchDataUpdateService", "pur_check",
                "id", new QFilter[]{qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                checkIds.add(row.getLong("id"));
            }
        }
        // If no check bill matches, nothing more is loaded or saved.
        if (!checkIds.isEmpty()) {
            DynamicObject[] checkBills = BusinessDataServiceHelper.load(checkIds.toArray(),
                    EntityMetadataCache.getDataEntityType("pur_check"));
            ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
            for (DynamicObject bill : checkBills) {
                DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
                unMatchQtyPro = materialentry.getDynamicObjectType().getProperty("unmatchqty");
                for (DynamicObject row : materialentry) {
                    String srcEntryId = row.getString("srcentryid");
                    // Only unmatchqty is copied to pur_check; calEntryUnmatchAmt and
                    // calEntryUnmatchAmount are then run on every material entry of the bill
                    // before the batch is saved.
                    stepBasicQty = stockEntryUnMatchQtyMap.get(srcEntryId);
                    if (stepBasicQty != null) {
                        unMatchQtyPro.setValue(row, stepBasicQty.get("unverifyqty"));
                    }
                }
                iCalDynamic.calEntryUnmatchAmt(bill, "materialentry");
                iCalDynamic.calEntryUnmatchAmount(bill, "materialentry");
            }
            SRMStoreDataTraceHelper.saveStoreData(checkBills);
        }
    }

    /**
     * 判断是否为含税
     *
     * @param bill
     * @return
     */
    private boolean isContainTax(DynamicObject bill) {
        // True only when taxtype equals TAXSEXPRICE_INTAX or TAXSINPRICE_INTAX; any other or null
        // taxtype gives false.
        String taxType = bill.getString("taxtype");
        return
                TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                        || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }


    /**
     * 获取可以执行协同数据实际生效的分录ID
     *
     * @param entityKey
     * @param entryKey
     * @param bills
     * @param entryIds
     * @return
     */
    private Set<Long> getVerifyScEntry(String entityKey, String entryKey, Collection<Long> bills,
                                       Collection<Long> entryIds) {
        // Each returned BFRow links a source row, read by getSId, to a downstream target row, read
        // by getId.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityKey, entryKey, bills.toArray(new Long[0]),
                entryIds.toArray(new Long[0]), OperateOption.create());
        Set<Long> verifyScEntry = new HashSet<>(bfRowList.size());
        /*
         * 进行二次筛选
         */
        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowSId = bfRow.getSId();
            BFRowId bfRowId = bfRow.getId();
            Long bfRowSIdEntryId = bfRowSId.getEntryId();
            // A link is kept only if its source entry id is in entryIds, and the kept value is the
            // target entry id. Example: requested entries {11} with links 11 to 21 and 12 to 22
            // give {21}.
            if (entryIds.contains(bfRowSIdEntryId)) {
                verifyScEntry.add(bfRowId.getEntryId());
            }
        }
        log.info("VerifyService#handleVerifyData#verifyScEntry" + verifyScEntry);
        return verifyScEntry;
    }
}
