/*
 * Verifies or unverifies inbound entries. It merges the incoming row maps by entry primary key
 * into APVerifyEntryVo objects, then passes them to a store utility chosen by channel. doExecute
 * (a distributed-transaction call with CommonParam), apVerify and apUnVerify use the "cosmic"
 * channel, which keeps only bills whose supplier is collaborative. execVerifyData parses a JSON
 * string and uses the "XkCloud" channel, which dispatches once per verify relation. Empty input is
 * rejected with a KDException carrying code VERIFYSERVICE_CODE_002.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.common.consts.APVerifyEntryVo;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;
import kd.scm.pur.common.util.StoreVerifyServiceXkDataUtil;

/**
 * 核销处理中间件服务
 */
public class VerifyService extends BaseECService implements IVerifyService{
    private static final Log log = LogFactory.getLog(VerifyService.class);

    @Override
    protected DtxResponse doExecute(Object param,Object lastReturn) throws Exception {
        log.info("VerifyService#doExecute");
        CommonDtxResponse result = new CommonDtxResponse();
        if (param instanceof CommonParam) {
            Map<String, Object> mapAll = ((CommonParam)param).getAll();
            Object disposelist = mapAll.get("disposelist");
            Object isverify = mapAll.get("isverify");
            // Acts only when isverify is a Boolean. Otherwise it returns a response with no
            // success or message entries and processes nothing. disposelist is cast to List
            // without a check.
            if(isverify instanceof Boolean){
                if ((Boolean)isverify){
                    apVerify((List)disposelist);
                }else{
                    apUnVerify((List)disposelist);
                }
                result.put("success", true);
                result.put("message", "ok");
            }
            return result;
        }else{
            String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify"+errorMessage+"参数必须是一个kd.bos.kdtx.common.CommonParam");
            // Any parameter that is not a CommonParam is refused with the same error code the
            // empty-list checks use.
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }
    @Override
    public void apVerify(List<Map<String,Object>> disposeList) throws KDException{
        String errorMessage;
        log.info("VerifyService#apVerify");
        // A null or empty list is rejected before any processing or query.
        if(disposeList == null || disposeList.isEmpty()){
            errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify"+errorMessage+"传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
        handleVerifyData(disposeList,"cosmic",true);
    }

    public void execVerifyData(String disposeList, Boolean isVerify) throws KDException{
        String errorMessage;
        log.info("VerifyService#apVerify");
        // This checks only for a null or empty string. An empty JSON array still reaches
        // handleVerifyData.
        if(disposeList == null || disposeList.isEmpty()){
            errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify"+errorMessage+"传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
        try {
            // The parse, the unboxing of isVerify and handleVerifyData itself all run inside this
            // try. A null isVerify or any failure while storing is therefore reported with the
            // data-conversion message.
            List<Map<String,Object>> mapList = SerializationUtils.fromJsonString(disposeList,List.class);
            handleVerifyData(mapList,"XkCloud",isVerify);
        }catch (Exception e){
            errorMessage = MessageFormat.format(ResManager.loadKDString("需要处理的数据转换失败，请检查参数{0}", "VerifyService_1", "scm-pur-mservice"), e.getMessage());
            log.warn("VerifyService#apVerify"+errorMessage+"传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }

    @Override
    public void apUnVerify(List<Map<String, Object>> disposeList) throws KDException{
        String errorMessage;
        log.info("VerifyService#apUnVerify");
        // Same guard as apVerify. The only difference is that isAdd is false below.
        if(disposeList == null || disposeList.isEmpty()){
            errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.info("VerifyService#apUnVerify"+errorMessage+"传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
        handleVerifyData(disposeList,"cosmic",false);
    }

    /**
     * 核销和反核销方法
     * @param disposeList 需要处理的核销数据,必须参数{entity,pk,entrypk,verifyqty,verifybaseqty,verifyrelation}
     * @param dataChannel 数据来源的渠道,cosmic-星瀚,XkCloud-星空
     * @param isAdd 为true是核销,为false是反核销
     */
    private void handleVerifyData(List<Map<String, Object>> disposeList, String dataChannel, boolean isAdd) {
        // The check keeps the list from being serialized to JSON when info logging is off.
        if(log.isInfoEnabled()){
            log.info("handleVerifyData#disposeList",SerializationUtils.toJsonString(disposeList));
        }

        // <单据分录主键, 核销的单据对象>
        Map<Long, APVerifyEntryVo> verifyEntryModelMap = new HashMap<>(disposeList.size());

        // 单据实体
        String entityKey = "im_purinbill";
        // 分录实体
        String entryKey = "billentry";
        // 获取stroeVerify,核销执行的对象
        String verifyRelationParam = "purself";
        // 单据id集合
        Set<Long> bills = new HashSet<>(disposeList.size());
        // 获取核销单据信息对象;需要的元素有：verifyrelation，entityID,entityKey,数量,分录
        for(Map<String,Object> map:disposeList){
            Object verifyrelation = map.get("verifyrelation");
            // Rows with no verifyrelation, or whose relation fails checkVerifyRelation, are
            // skipped entirely and add neither entries nor bill ids.
            if(verifyrelation != null && StoreVerifyServiceDataUtil.checkVerifyRelation((String)verifyrelation)){
                // entrypk is required; if it is missing, toString throws a NullPointerException.
                Long entrypk = Long.valueOf(map.get("entrypk").toString());
                APVerifyEntryVo apVerifyEntryVo = verifyEntryModelMap.get(entrypk);
                //同一分录出现多次时合并核销数量
                Object verifyqty = map.get("verifyqty");
                Object verifybaseqty = map.get("verifybaseqty");
                // A repeated entry adds its quantities to the object already stored and keeps the
                // first row's entity, pk, relation and written-off flag. For example, two rows for
                // entry 5 with verifyqty 3 and 2 give one object with 5.
                if(apVerifyEntryVo != null){
                    if(verifyqty != null){
                        apVerifyEntryVo.setVerifyQty(apVerifyEntryVo.getVerifyQty().add(new BigDecimal(verifyqty.toString())));
                    }
                    if(verifybaseqty != null){
                        apVerifyEntryVo.setVerifyBaseQty(apVerifyEntryVo.getVerifyBaseQty().add(new BigDecimal(verifybaseqty.toString())));
                    }

                }else{
                    apVerifyEntryVo = new APVerifyEntryVo();
                    apVerifyEntryVo.setEntity((String)map.get("entity"));
                    apVerifyEntryVo.setEntityId(Long.valueOf(map.get("pk").toString()));
                    apVerifyEntryVo.setEntryPk(Long.valueOf(map.get("entrypk").toString()));
                    apVerifyEntryVo.setVerifyRelation((String)verifyrelation);

                    // The value must already be a Boolean, because it is cast, not parsed.
                    Object iswrittenoffverify = map.get("iswrittenoffverify");
                    if(iswrittenoffverify != null){
                        apVerifyEntryVo.setIswrittenoffverify((Boolean) iswrittenoffverify);
                    }

                    if(verifyqty != null){
                        apVerifyEntryVo.setVerifyQty(new BigDecimal(verifyqty.toString()));
                    }
                    if(verifybaseqty != null){
                        apVerifyEntryVo.setVerifyBaseQty(new BigDecimal(verifybaseqty.toString()));
                    }
                    verifyEntryModelMap.put(apVerifyEntryVo.getEntryPk(),apVerifyEntryVo);
                }
                bills.add(apVerifyEntryVo.getEntityId());
                // These are overwritten for each accepted row, so the "cosmic" query and dispatch
                // use the entity and relation of the last accepted row.
                entityKey = apVerifyEntryVo.getEntity();
                verifyRelationParam = apVerifyEntryVo.getVerifyRelation();
            }
        }
        log.info("VerifyService#handleVerifyData#verifyEntryModelMap" + verifyEntryModelMap);
        if("cosmic".equals(dataChannel)){
            Set<Long> scbillIds = new HashSet<>(disposeList.size());
            // Looks up, for each collected bill, whether its supplier is marked issuppcolla,
            // querying the entity of the last accepted row.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey,
                    "id,supplier.issuppcolla issuppcolla", new QFilter[]{new QFilter("id", "in", bills)}, "id")){
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    Boolean issuppcolla = row.getBoolean("issuppcolla");
                    if(issuppcolla){
                        scbillIds.add(row.getLong("id"));
                    }
                }
            }
            log.info("VerifyService#handleVerifyData#scbillIds" + scbillIds);
            // If no bill has a collaborative supplier, nothing is stored at all.
            if(!scbillIds.isEmpty()) {
                // Bills and entries are both narrowed to the collaborative bills, so the store
                // call gets matching sets.
                bills.removeIf(billId -> !scbillIds.contains(billId));
                log.info("VerifyService#handleVerifyData#bills:after" + bills);
                verifyEntryModelMap.entrySet().removeIf(entryVoEntry -> !scbillIds.contains(entryVoEntry.getValue().getEntityId()));
                log.info("VerifyService#handleVerifyData#verifyEntryModelMap:after" + verifyEntryModelMap);
                // One call covers every remaining entry, using the single relation value left by
                // the loop.
                StoreVerifyServiceDataUtil.storeVerifyDataFactory(verifyRelationParam, bills, verifyEntryModelMap, isAdd);
            }
        }else if("XkCloud".equals(dataChannel)){
            // <核销关系辅助实体,<明细pk,明细数据APVerifyEntryVo>>
            Map<String, Map<String, APVerifyEntryVo>> verifyrelationMap = new HashMap<>(disposeList.size());
            // 按照核销关系辅助实体分类

            for(Map.Entry<Long, APVerifyEntryVo> entry : verifyEntryModelMap.entrySet()){
                // Groups entries by verify relation, keyed by entry pk as a string. For example,
                // entries 1 (relA), 2 (relB) and 3 (relA) give relA {1, 3} and relB {2}.
                Map<String, APVerifyEntryVo> verifyEntryXkModelMap = verifyrelationMap.get(entry.getValue().getVerifyRelation());
                if(verifyEntryXkModelMap != null){
                    verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()),entry.getValue());
                }else{
                    verifyEntryXkModelMap = new HashMap<>(disposeList.size());
                    verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()),entry.getValue());
                }
                // putIfAbsent adds the new inner map only the first time a relation is seen. Later
                // entries for that relation have already been put into the stored map above.
                verifyrelationMap.putIfAbsent(entry.getValue().getVerifyRelation(),verifyEntryXkModelMap);
            }
            for(Map.Entry<String, Map<String, APVerifyEntryVo>> entry : verifyrelationMap.entrySet()){
                // Each relation group is stored in its own call, but every call receives the full
                // bill set. On this channel there is no filter on collaborative suppliers.
                StoreVerifyServiceXkDataUtil.storeVerifyDataFactory(entry.getKey(),bills,entry.getValue(),isAdd);
            }
        }
    }
}
