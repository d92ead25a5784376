/*
 * Feeds purchase-order logistics status to the pm app's PmSupColService upLogisticsStatus call.
 * The link setup ties records through materialentry.poentryid and reads logstatus as the value
 * field. getRefDynamicObjects turns the incoming documents' entry ids into one row per order id,
 * status and business type. assembleJointParam then keeps only non-PM/OM rows whose status equals
 * the single configured value option and packs their order ids into one request, with the
 * uniqueValueOption field carrying the chosen status from the option check to the request build.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 *
 * desc: 采购订单，发送物流状态
 *
 */
public final class PurOrderLogisticsStatusForCosmicStdPlugin extends AbstractLinkEntityCustomParamPlugin {

    /**
     * 取值唯一的option
     */
    private String uniqueValueOption;

    /**
     * Query column with its alias; the alias poentryid is the same name getGroupKeys returns, so
     * grouping works on the aliased field.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // 查询字段,格式: 属性名 属性别名
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    /**
     * @param linkConfigId 转换者规则Id
     */
    @Override
    public void initEntityLinkInfoVar(String linkConfigId) {
        // After the parent setup, the link is set to materialentry.poentryid, the same field
        // getRefDynamicObjects filters on when looking up rows.
        super.initEntityLinkInfoVar(linkConfigId);

        // 设置联联属性
        setLinkProperty("materialentry.poentryid");
    }

    /**
     * @param customConfigMap 传递过来的业务规则的自定义变量
     */
    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        // After the parent setup, logstatus becomes the value field, the same column
        // assembleJointParam groups the bills by.
        super.initValuePropertyAndOptionVar(customConfigMap);
        // 设置取值字段,以及属性值取值字典
        setValueProperty("logstatus");
    }

    /**
     * 交换参数组装
     * @param orderList 模型单据
     * @return 参数
     */
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        // Maps each logistics status to the set of purchase order ids carrying it; being a set, an
        // order repeated across rows is sent once.
        Map<String, Set<Long>> logisticsMaps = new HashMap<>(8);
        for (DynamicObject bill : orderList) {
            //过滤掉om、pm的单据
            boolean pmOmBussinessType = BussinessTypeUtils.isPmOmBussinessType(bill.getString("businesstype"));
            // Rows of a PM/OM business type never enter the map, so this request never carries
            // them.
            if (!pmOmBussinessType) {
                String logstatus = bill.getString("logstatus");
                Set<Long> logisticsIds = logisticsMaps.get(logstatus);
                if (logisticsIds == null) {
                    logisticsIds = new HashSet<>(8);
                }
                // Long.parseLong throws NumberFormatException if pobillid is not numeric, which
                // stops the whole build.
                logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
                logisticsMaps.put(logstatus, logisticsIds);
            }
        }
        Set<String> valueOptions = getValueOptions();
        // A status is picked only when exactly one value option exists; with zero or several,
        // uniqueValueOption keeps whatever it already held, or becomes the empty string if it was
        // null.
        if (valueOptions.size() == 1) {
            uniqueValueOption = valueOptions.stream().findFirst().get();
        }
        if (uniqueValueOption == null) {
            uniqueValueOption = "";
        }
        // Example: bills with (status B, order 10), (B, 11) and (C, 12) and the single option B
        // give ids [10, 11] with status B, and order 12 is not sent; if no bill matches, the
        // result stays null.
        Set<Long> logisticsIds = logisticsMaps.get(uniqueValueOption);
        if (!CollectionUtils.isEmpty(logisticsIds)) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> logisticsMap = new HashMap<>(2);
            logisticsMap.put("status", uniqueValueOption);
            logisticsMap.put("ids", new ArrayList<>(logisticsIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upLogisticsStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
            if (logger.isInfoEnabled()) {
                logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
            }
        }
        return cosmicStdParamArgs;
    }

    /**
     * 获取关联单据数据
     * @param originalData 原始数据
     * @return 结果
     */
    protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        // A set keeps the IN filter free of repeats; null, empty and "0" entry ids are left out.
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            DynamicObjectCollection dys = data.getDynamicObjectCollection("materialentry");
            for (DynamicObject dy : dys) {
                String poEntryId = dy.getString("poentryid");
                if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                    linkValues.add(poEntryId);
                }
            }
        }
        if (!linkValues.isEmpty()) {
            // One query against the scene entity fetches status, order id and business type number
            // for each entry whose id was collected; the try block closes the source DataSet.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(),
                    "logstatus,materialentry.pobillid pobillid,businesstype.number businesstype",
                    new QFilter[]{new QFilter("materialentry.poentryid", "in", linkValues)}, "id")) {
                // Grouping on order id, status and business type collapses an order's many
                // matching entry rows into one row, so assembleJointParam sees each order once per
                // status.
                DataSet groupDataSet =
                        dataSet.groupBy(new String[]{"pobillid", "logstatus", "businesstype"}).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        // The list is empty when no usable entry id was found, and in that case no query runs.
        return dynamicObjects;
    }

}
