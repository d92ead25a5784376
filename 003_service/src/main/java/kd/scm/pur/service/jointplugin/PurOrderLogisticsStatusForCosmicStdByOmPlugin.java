/*
 * Writes the logistics status of linked order bills back through writeBackStatus on
 * OmPurOrderOpmService. getRefDynamicObjects takes order entry ids from the incoming rows'
 * material entries and queries the scene entity for rows holding them. It reduces those rows to
 * distinct (order bill id, logstatus, business type number) rows. assembleJointParam then buckets
 * the bill ids of rows passing isPmOmBussinessType by logstatus and sends only the bucket matching
 * the chosen value option. The overrides name the same poentryid and logstatus fields these
 * methods use.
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
 * 功能描述：采购订单物流状态回写
 */
public final class PurOrderLogisticsStatusForCosmicStdByOmPlugin extends AbstractLinkEntityCustomParamPlugin {

    /**
     * Keeps its value across calls: it is set only when exactly one value option exists; otherwise
     * the previous value stays, or "" if none was ever set.
     */
    private String uniqueValueOption;

    @Override
    protected Collection<String> getProperty() {
        // The alias poentryid matches the group key below.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    @Override
    public void initEntityLinkInfoVar(String linkConfigId) {

        // Runs after super so that the fixed link field is the one left set.
        super.initEntityLinkInfoVar(linkConfigId);
        //设置链接字段
        this.setLinkProperty("materialentry.poentryid");
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        // logstatus is the same field that is queried and read as the bucket key.
        super.initValuePropertyAndOptionVar(customConfigMap);
        //设置触发属性
        this.setValueProperty("logstatus");
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;


        Map<String, Set<Long>> logisticsMaps = new HashMap<>(8);

        for (DynamicObject bill : orderList) {
            // businesstype here is the number string selected by the query alias, hence the string
            // check instead of checkIsPmOmBussinessType.
            boolean pmOmBussinessType = BussinessTypeUtils.isPmOmBussinessType(bill.getString("businesstype"));
            if (pmOmBussinessType) {
                String logstatus = bill.getString("logstatus");
                // Example: rows (status A, bill 7), (A, 8) and (B, 7) give {A=[7, 8], B=[7]}, so
                // one bill can sit in several buckets.
                Set<Long> logisticsIds = logisticsMaps.get(logstatus);
                if (logisticsIds == null) {
                    logisticsIds = new HashSet<>(8);
                }
                // pobillid must parse as a long.
                logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
                logisticsMaps.put(logstatus, logisticsIds);
            }
        }

        Set<String> valueOptions = this.getValueOptions();
        // 仅有一个选项时取该选项
        if (valueOptions.size() == 1) {
            this.uniqueValueOption = valueOptions.stream().findFirst().get();
        }
        if (this.uniqueValueOption == null) {
            this.uniqueValueOption = "";
        }
        // Buckets for other statuses are discarded; with the "" option, only rows whose logstatus
        // string is empty match.
        Set<Long> logisticsIds = logisticsMaps.get(uniqueValueOption);

        if (!CollectionUtils.isEmpty(logisticsIds)) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> logisticsMap = new HashMap<>(2);
            logisticsMap.put("logisticsstatus", this.uniqueValueOption);
            logisticsMap.put("ids", new ArrayList<>(logisticsIds));
            logisticsMap.put("entity", "pm_om_purorderbill");
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
            cosmicStdParamArgs.setMethodName("writeBackStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
            if (logger.isInfoEnabled()) {
                logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
            }
            return cosmicStdParamArgs;
        }
        // No matching ids means a null return and no remote call.
        return null;
    }


    @Override
    protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {

        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);


        Set<String> linkValues = new HashSet<>(1024);

        //原始数据中的采购订单分录id集合
        for (DynamicObject data : originalData) {
            DynamicObjectCollection dys = data.getDynamicObjectCollection("materialentry");
            for (DynamicObject dy : dys) {

                String poEntryId = dy.getString("poentryid");
                // Null, empty and "0" entry ids are skipped, so they never enter the query filter.
                if (poEntryId == null ||
                        poEntryId.isEmpty() ||
                        "0".equalsIgnoreCase(poEntryId)) {
                    continue;
                }
                linkValues.add(poEntryId);
            }
        }
        // With no ids, no query runs and an empty list is returned.
        if (!linkValues.isEmpty()) {

            // Filters on the collected entry ids and orders by id; try-with-resources closes the
            // data set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    RequestContext.get().getTraceId(),
                    this.getSceneEntityNumber(),
                    "logstatus," + "materialentry.pobillid pobillid,"+"businesstype.number businesstype",
                    new QFilter[]{new QFilter("materialentry.poentryid", "in", linkValues)},
                    "id")) {
                // Grouping on all three fields with no aggregate collapses duplicates: three
                // entries of bill 7 with the same status and type become one row, so each bill
                // appears once per status.
                try (DataSet groupDataSet = dataSet.groupBy(new String[]{"pobillid", "logstatus","businesstype"}).finish()) {
                    dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                }
            }

        }


        return dynamicObjects;

    }


}
