/*
 * Fills in sales outbound bills (scp_saloutstock) built by a conversion from delivery entries,
 * using extra values that the calling operation passes as option variables.
 * afterBuildQueryParemeter asks the conversion to also read the source entry's id, purchase order
 * links, receiving org and warehouse. afterConvert then loads the referenced purchase order lines
 * once, into a map keyed by order entry id. For each target bill it sets defaults and splits or
 * enriches each entry row from that map and the per-entry variables. It then totals quantity and
 * sets the bill's business type. Finally it runs the quantity recalculation on every final row.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 发货通知单转销售出库插件
 */
public final class PurScheduleDeliveryToSaloutstockPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PurScheduleDeliveryToSaloutstockPlugin.class);

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        super.beforeBuildGroupMode(e);
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These source fields are added to what the conversion reads, so they are present on the
        // source data even when the conversion rules do not map them.
        e.addSrcField("materialentry.id");
        e.addSrcField("materialentry.pobillno");
        e.addSrcField("materialentry.pobillid");
        e.addSrcField("materialentry.poentryid");
        e.addSrcField("materialentry.entryrcvorg");
        e.addSrcField("materialentry.warehouse");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The option is cast to its private form to reach the variables map; every extra input of
        // this method arrives through these string variables.
        OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
        Map<String, String> paramMap = operation.getVariables();

        // "srcOrderEntryIds" holds a JSON set of purchase order entry ids; when absent or empty
        // the map stays empty and no order data is copied to any row.
        String srcOrderEntryIdsString = paramMap.get("srcOrderEntryIds");
        Map<Long, DynamicObject> srcOrderEntryInfoMap = new HashMap<>(1024);
        if (srcOrderEntryIdsString != null && !srcOrderEntryIdsString.isEmpty()) {
            srcOrderEntryInfoMap.putAll(getErpPoEntryInfoMap(srcOrderEntryIdsString));
        }

        // Only data entities of the scp_saloutstock type are handled; the same array is walked
        // again below for the recalculation pass.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        // The contacter is looked up once and shared by all bills of this conversion.
        Object currentContacter = getCurrentContacter();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            setDefaultValue(bill, currentContacter);
            Long settleOrg = bill.getLong("settleorg_id");
            BigDecimal sumqty = BigDecimal.ZERO;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            // seq runs across all source rows of one bill, so split copies from different rows are
            // numbered 1, 2, 3 … without gaps.
            long seq = 1;
            // Reassigned by every row or split, so after the loop it holds the order info of the
            // last one handled; setBillPro below relies on that value.
            DynamicObject srcorderInfo = null;
            for (DynamicObject row : rows) {
                // The settlement organization is set before the row is split, so the split copies
                // carry it too.
                if (null != settleOrg) {   //结算组织
                    row.set("entrysettleorg", settleOrg);
                }
                String entryId = row.getString("srcentryid");
                // A variable keyed by the row's source entry id, e.g. "1001", marks that row for
                // splitting; its value is a JSON list with one map per copy to create.
                String entryParamStr = paramMap.get(entryId);
                if (entryParamStr != null && !entryParamStr.isEmpty()) {
                    List<Map<String, String>> entryParamList = (List<Map<String, String>>)SerializationUtils.fromJsonString(entryParamStr, List.class);
                    for (Map<String, String> map : entryParamList) {
                        // Each map yields its own copy of the original row; the copy is given the
                        // row's parent so it belongs to the same bill once it is placed in the new
                        // collection.
                        DynamicObject splitEntry = (DynamicObject)OrmUtils.clone(row, false, true);
                        splitEntry.setParent(row.getParent());
                        // The copy's own order line is chosen from the map's
                        // "entryid_<srcentryid>" value, so copies of one delivery row can point to
                        // different purchase order lines.
                        srcorderInfo = getSrcOrderInfo(entryId, map, srcOrderEntryInfoMap);
                        setRowPro(map, rowDynamicObjectType, splitEntry, srcorderInfo);
                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        seq += 1;
                    }
                } else {
                    // An unsplit row is matched by its source entry id directly; if no order line
                    // has that id the lookup gives null and setRowProSrcOrder leaves the row
                    // unchanged.
                    srcorderInfo = srcOrderEntryInfoMap.get(Long.parseLong(entryId));
                    setRowProSrcOrder(rowDynamicObjectType, row, srcorderInfo);
                }
            }
            // Once at least one row was split, the entry collection becomes exactly the split
            // copies collected above; with no splits the original rows stay in place.
            if (!splitBillEntrys.isEmpty()) {
                bill.set("materialentry", splitBillEntrys);
            }
            // sumqty is the total of the final rows; a missing quantity counts as zero.
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = row.getBigDecimal("qty");
                if (qty == null) {
                    qty = BigDecimal.ZERO;
                }
                sumqty = sumqty.add(qty);
            }
            // Business type comes from the order info of the last row or split processed; when
            // that is null the bill's business type is left as converted.
            setBillPro(bill, srcorderInfo);
            bill.set("sumqty", sumqty);
        }
        // This second pass runs only after every bill has its final rows, prices and quantities,
        // so the change of qty is processed at each final row index against complete data.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (int i = 0; i < rows.size(); i++) {
                iCalDynamic.proChanged(bill, "materialentry", "qty", i);
            }
        }
    }

    /**
     * Fills org and contacter only when they are still empty after conversion, so values already
     * mapped from the source are kept.
     */
    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        if (dynamicObject.get("org") == null) {
            // Org falls back to the org of the current request context.
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", currentContacter);
        }
    }

    private Object getCurrentContacter() {
        // Looks for business person records bound to the current user whose status equals "C".
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));
        DynamicObject[] operators = BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number", new QFilter[] {qFilter});
        if (operators != null && operators.length > 0) {
            // With several matches, only the first one's primary key is used.
            return operators[0].getPkValue();
        }
        // No match yields 0, which setDefaultValue then writes as the contacter id.
        return Long.valueOf(0L);
    }

    private void setBillPro(DynamicObject bill, DynamicObject srcOrderInfo) {
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        // The property is fetched from the bill's type, so a bill type without businesstype_id is
        // skipped rather than failing.
        DynamicProperty businessTypePro = dynamicObjectType.getProperty("businesstype_id");
        if (srcOrderInfo != null) {
            Long businessTypeId = srcOrderInfo.getLong("businesstype");
            if (businessTypePro != null) {
                businessTypePro.setValue(bill, businessTypeId);
            }
        }
    }

    /**
     * Sets one split copy's unit, quantities and order link from its variables map; keys are
     * suffixed with the copy's srcentryid, which is the same as the original row's.
     */
    private void setRowPro(Map<String, String> paramMap, DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        String srcentryid = row.getString("srcentryid");
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject basicunit = row.getDynamicObject("basicunit");
        DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
        DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");
        DynamicProperty unitPro = dynamicObjectType.getProperty("unit_id");
        DynamicProperty pobillidPro = dynamicObjectType.getProperty("pobillid");
        DynamicProperty poentryidPro = dynamicObjectType.getProperty("poentryid");
        DynamicProperty pobillnoPro = dynamicObjectType.getProperty("pobillno");
        DynamicProperty jointdatachannelidpro = dynamicObjectType.getProperty("jointdatachannelid");

        // For srcentryid 1001 the keys read are "matchorderbasicqty_1001", "unit_1001" and, below,
        // "billno_1001".
        String matchOrderBasicQtyString = paramMap.get("matchorderbasicqty_" + srcentryid);
        String unitId = paramMap.get("unit_" + srcentryid);
        BigDecimal qty = BigDecimal.ZERO;
        // Both the basic quantity and the unit id must be given; if either is missing, the copy
        // keeps the unit and quantities cloned from the original row.
        if (matchOrderBasicQtyString != null && unitId != null) {
            BigDecimal matchOrderBasicQty = new BigDecimal(matchOrderBasicQtyString);
            // The unit is loaded from the cache by id, and its id is then written to the copy's
            // unit_id.
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(unitId), "bd_measureunits" );
                unitPro.setValue(row, unit.getLong("id"));
                // qty holds the basic quantity converted for the material into the chosen unit,
                // while basicqty keeps the given basic quantity unchanged.
                qty = CommonUtil.getDesQtyConv(material, basicunit, matchOrderBasicQty, unit);
                qtyPro.setValue(row, qty);
                basicqtyPro.setValue(row, matchOrderBasicQty);
        }
        String srcOrderBillNo = paramMap.get("billno_" + srcentryid);
        // The bill number from the variables is applied first, so it stays only when no order info
        // is found for this copy.
        if (srcOrderBillNo != null && !srcOrderBillNo.isEmpty()) {
            pobillnoPro.setValue(row, srcOrderBillNo);
        }
        if (srcOrderInfo != null) {
            // Order info, when present, overrides the bill number set above and also supplies the
            // order id, entry id and jointdatachannelid.
            pobillnoPro.setValue(row, srcOrderInfo.get("billno"));
            pobillidPro.setValue(row, srcOrderInfo.get("pobillid"));
            poentryidPro.setValue(row, srcOrderInfo.get("poentryid"));
            jointdatachannelidpro.setValue(row, srcOrderInfo.get("jointdatachannelid"));
        }
        // The remaining order-line fields are copied with the same routine used for unsplit rows.
        setRowProSrcOrder(dynamicObjectType, row, srcOrderInfo);
    }

    /**
     * Returns the loaded order line named by "entryid_<srcEntryId>" in the copy's map, or null
     * when the key is missing, empty or not among the loaded lines.
     */
    private DynamicObject getSrcOrderInfo(String srcEntryId, Map<String, String> paramMap, Map<Long, DynamicObject> srcOrderMap) {
        String srcOrderEntryId = paramMap.get("entryid_" + srcEntryId);
        DynamicObject srcOrderInfo = null;
        if (srcOrderEntryId != null && !srcOrderEntryId.isEmpty()) {
            srcOrderInfo = srcOrderMap.get(Long.parseLong(srcOrderEntryId));
        }
        return srcOrderInfo;
    }

    /**
     * Copies price, discount, tax, contract, project, receiving and manufacturing fields from a
     * loaded order line onto a target row, reading each under the alias given in the query.
     */
    private void setRowProSrcOrder(DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        DynamicProperty linetypePro = dynamicObjectType.getProperty("linetype_id");
        DynamicProperty pricePro = dynamicObjectType.getProperty("price");
        DynamicProperty taxPricePro = dynamicObjectType.getProperty("taxprice");
        DynamicProperty discountTypePro = dynamicObjectType.getProperty("discounttype");
        DynamicProperty dctratePro = dynamicObjectType.getProperty("dctrate");
        DynamicProperty actpricePro = dynamicObjectType.getProperty("actprice");
        DynamicProperty acttaxpricePro = dynamicObjectType.getProperty("acttaxprice");
        DynamicProperty loctaxPro = dynamicObjectType.getProperty("loctax");
        DynamicProperty locamountPro = dynamicObjectType.getProperty("locamount");
        DynamicProperty loctaxamountPro = dynamicObjectType.getProperty("loctaxamount");
        DynamicProperty taxrateidPro = dynamicObjectType.getProperty("taxrateid_id");
        DynamicProperty taxPro = dynamicObjectType.getProperty("tax");
        DynamicProperty taxratePro = dynamicObjectType.getProperty("taxrate");
        DynamicProperty pcbillnoPro = dynamicObjectType.getProperty("pcbillno");
        DynamicProperty pcbillidPro = dynamicObjectType.getProperty("pcbillid");
        DynamicProperty pcentryidPro = dynamicObjectType.getProperty("pcentryid");
        DynamicProperty projectPro = dynamicObjectType.getProperty("project");
        DynamicProperty tracePro = dynamicObjectType.getProperty("trace");
        DynamicProperty rcvpersonnamePro = dynamicObjectType.getProperty("rcvpersonname");
        DynamicProperty rcvpersontelPro = dynamicObjectType.getProperty("rcvpersontel");
        DynamicProperty deliaddrPro = dynamicObjectType.getProperty("deliaddr");
        DynamicProperty mftdirectPro = dynamicObjectType.getProperty("mftdirect");
        DynamicProperty mftsupplierPro = dynamicObjectType.getProperty("mftsupplier_id");
        DynamicProperty mftorderidPro = dynamicObjectType.getProperty("mftorderid");
        DynamicProperty mftordernumberPro = dynamicObjectType.getProperty("mftordernumber");
        DynamicProperty technoPro = dynamicObjectType.getProperty("techno");
        DynamicProperty  oprentryseqPro = dynamicObjectType.getProperty("oprentryseq");
        DynamicProperty  oproperationPro = dynamicObjectType.getProperty("oproperation");
        DynamicProperty  oproperationnamePro = dynamicObjectType.getProperty("oproperationname");
        DynamicProperty  oprdescriptionPro = dynamicObjectType.getProperty("oprdescription");
        DynamicProperty  mftorderentryidPro = dynamicObjectType.getProperty("mftorderentryid");
        DynamicProperty  mftorderentryseqPro = dynamicObjectType.getProperty("mftorderentryseq");
        DynamicProperty  techidPro = dynamicObjectType.getProperty("techid");
        DynamicProperty  oprentryidPro = dynamicObjectType.getProperty("oprentryid");
        DynamicProperty  configuredcodePro = dynamicObjectType.getProperty("configuredcode_id");
        DynamicProperty  processseqPro = dynamicObjectType.getProperty("processseq");
        DynamicProperty  oproperationidPro = dynamicObjectType.getProperty("oproperationid");

            // With no order line nothing is written, and the row keeps the values set by the
            // conversion mapping.
            if (srcOrderInfo != null) {
            linetypePro.setValue(row, srcOrderInfo.get("linetype"));
            pricePro.setValue(row, srcOrderInfo.get("price"));
            taxPricePro.setValue(row, srcOrderInfo.get("taxprice"));
            discountTypePro.setValue(row, srcOrderInfo.get("discounttype"));
            dctratePro.setValue(row, srcOrderInfo.get("dctrate"));
            actpricePro.setValue(row, srcOrderInfo.get("actprice"));
            acttaxpricePro.setValue(row, srcOrderInfo.get("acttaxprice"));
            loctaxPro.setValue(row, srcOrderInfo.get("loctax"));
            locamountPro.setValue(row, srcOrderInfo.get("locamount"));
            loctaxamountPro.setValue(row, srcOrderInfo.get("loctaxamount"));
            // The query aliases the tax rate reference as "taxrateid", and it is stored into the
            // row's taxrateid_id property; mftsupplier and configuredcode follow the same pattern.
            taxrateidPro.setValue(row, srcOrderInfo.get("taxrateid"));
            taxPro.setValue(row, srcOrderInfo.get("tax"));
            taxratePro.setValue(row, srcOrderInfo.get("taxrate"));
            pcbillnoPro.setValue(row, srcOrderInfo.get("pcbillno"));
            pcbillidPro.setValue(row, srcOrderInfo.get("pcbillid"));
            pcentryidPro.setValue(row, srcOrderInfo.get("pcentryid"));
            projectPro.setValue(row, srcOrderInfo.get("project"));
            tracePro.setValue(row, srcOrderInfo.get("trace"));
            rcvpersonnamePro.setValue(row, srcOrderInfo.get("rcvpersonname"));
            rcvpersontelPro.setValue(row, srcOrderInfo.get("rcvpersontel"));
            deliaddrPro.setValue(row, srcOrderInfo.get("deliaddr"));
            mftdirectPro.setValue(row, srcOrderInfo.get("mftdirect"));
            mftsupplierPro.setValue(row, srcOrderInfo.get("mftsupplier"));
            mftorderidPro.setValue(row, srcOrderInfo.get("mftorderid"));
            mftordernumberPro.setValue(row, srcOrderInfo.get("mftordernumber"));
            technoPro.setValue(row, srcOrderInfo.get("techno"));
            oprentryseqPro.setValue(row, srcOrderInfo.get("oprentryseq"));
            oproperationPro.setValue(row, srcOrderInfo.get("oproperation"));
            oproperationnamePro.setValue(row, srcOrderInfo.get("oproperationname"));
            oprdescriptionPro.setValue(row, srcOrderInfo.get("oprdescription"));
            mftorderentryidPro.setValue(row, srcOrderInfo.get("mftorderentryid"));
            mftorderentryseqPro.setValue(row, srcOrderInfo.get("mftorderentryseq"));
            techidPro.setValue(row, srcOrderInfo.get("techid"));
            oprentryidPro.setValue(row, srcOrderInfo.get("oprentryid"));
            configuredcodePro.setValue(row, srcOrderInfo.get("configuredcode"));
            processseqPro.setValue(row, srcOrderInfo.get("processseq"));
            oproperationidPro.setValue(row, srcOrderInfo.get("oproperationid"));
        }
    }

    /**
     * Turns the JSON text of the "srcOrderEntryIds" variable into a set and delegates to the
     * set-based overload.
     */
    private Map<Long, DynamicObject> getErpPoEntryInfoMap(String srcOrderEntryIdsString) {
        Set<Long> srcOrderEntryIds = (Set<Long>)SerializationUtils.fromJsonString(srcOrderEntryIdsString, Set.class);
        return getErpPoEntryInfoMap(srcOrderEntryIds);
    }

    /**
     * Queries purchase order lines by entry id into a map keyed by entry id; an empty set gives an
     * empty map without querying.
     */
    private Map<Long, DynamicObject> getErpPoEntryInfoMap(Set<Long> srcOrderEntryIds) {
        Map<Long, DynamicObject> srcOrderInfoMap = new HashMap<>(srcOrderEntryIds.size());
        if (!srcOrderEntryIds.isEmpty()) {
            // Every selected entry field is aliased to a flat name such as "price" or "entryid",
            // and these aliases are the exact keys later read by getLong and get in this class.
            String propertiesString = "id,billno,businesstype,materialentry.id entryid,materialentry.linetype linetype,materialentry.ispresent ispresent,materialentry.taxrateid taxrateid,materialentry.price price,materialentry.taxprice taxprice,"
                    + "materialentry.actprice actprice,materialentry.acttaxprice acttaxprice,materialentry.discounttype discounttype,materialentry.dctrate dctrate,materialentry.pobillid pobillid,"
                    + "materialentry.poentryid poentryid,materialentry.jointdatachannelid jointdatachannelid,materialentry.loctax loctax,materialentry.locamount locamount,materialentry.loctaxamount loctaxamount,"
                    + "materialentry.tax tax,materialentry.taxrate taxrate,materialentry.rcvpersonname rcvpersonname,materialentry.rcvpersontel rcvpersontel,materialentry.deliaddr deliaddr,materialentry.pcbillno pcbillno,"
                    + "materialentry.pcbillid pcbillid,materialentry.pcentryid pcentryid,materialentry.project project,materialentry.trace trace,materialentry.mftdirect mftdirect,materialentry.mftsupplier mftsupplier,"
                    + "materialentry.mftorderid mftorderid,materialentry.mftordernumber mftordernumber,materialentry.techno techno,materialentry.oprentryseq oprentryseq,materialentry.oproperation oproperation,materialentry.oproperationname oproperationname,"
                    + "materialentry.oprdescription oprdescription,materialentry.mftorderentryid mftorderentryid,materialentry.mftorderentryseq mftorderentryseq,materialentry.techid techid,"
                    + "materialentry.oprentryid oprentryid,materialentry.configuredcode configuredcode,materialentry.processseq processseq,materialentry.oproperationid oproperationid";
            ORM orm = ORM.create();
            // One query covers all requested entry ids; the DataSet is closed by
            // try-with-resources once its rows are turned into plain objects.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getErpPoEntryInfo", "pur_order", propertiesString, new QFilter[] {new QFilter("materialentry.id", "in", srcOrderEntryIds)}, "id")) {
                DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
                for (DynamicObject orderEntry : dynamicObjects) {
                    // Each order line is one row, so its entry id is a unique key; each row also
                    // carries its order's id, billno and businesstype.
                    srcOrderInfoMap.put(orderEntry.getLong("entryid"), orderEntry);
                }
            }
            // The caller's set is emptied after the query, so it must not be used for the ids
            // afterwards.
            srcOrderEntryIds.clear();
        }
        return srcOrderInfoMap;
    }
}
