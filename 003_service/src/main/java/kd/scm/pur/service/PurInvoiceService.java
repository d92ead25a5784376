/*
 * Turns invoice sign-off records into public reimbursement bills, and applies invoicing results
 * returned by e-commerce platforms. generatePublicReimburseBill gathers the source receipt ids and
 * receipt entry ids of the invoices and rejects mixed suppliers. It then hands them to doPush,
 * which pushes the matching receipt material entries, saves the new bills and links each one back.
 * updateEcInvoice splits results by platform and status. Failures from the CG and Suning platforms
 * reset the mall order and delete the related invoice records, while every other mark id is
 * resolved to child order ids and passed to the platform's invoice service.
 */
package kd.scm.pur.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.EcInvoiceFactory;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.service.entity.PurInvoiceRelateErpublicReimburse;

/**
 * @Description: 发票业务服务接口实现类
 */
public class PurInvoiceService implements IPurInvoiceService {
	private static final Log log = LogFactory.getLog(PurInvoiceService.class.getName());

	/*
	 * 公共功能：根据发票签收生成公共报销单
	 */
	@Override
	public ConvertOperationResult generatePublicReimburseBill(List<Long> purInvoiceIds) {
		log.info("@@purInvoiceIds:" + purInvoiceIds);
		// The selected entry fields make the dataset return one row per invoice entry, so the sets
		// below collapse repeated receipt ids and suppliers.
		String invSelectFields = "billno,supplier.id,entryentity1.srcbillid1,entryentity1.inbillno1,entryentity1.entrypaybillno,entryentity1.srcentryid1";
		Set<Long> supplierIdSet = new HashSet<>(purInvoiceIds.size());
		Set<String> purReceiptIds = new HashSet<>(purInvoiceIds.size());// 收货单
		Set<Long> purReceiptEntryIds = new HashSet<>(purInvoiceIds.size());// 收货单分录行
		try (DataSet purInvDs = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(), "pur_invoice",
				invSelectFields, new QFilter[] { new QFilter("id", "in", purInvoiceIds) }, null);) {
			// The receipt bill id is read as a string, so entries with no source receipt add a
			// blank value, which doPush filters out later.
			purInvDs.forEach(row -> {
				purReceiptIds.add(row.getString("entryentity1.srcbillid1"));
				purReceiptEntryIds.add(row.getLong("entryentity1.srcentryid1"));
				supplierIdSet.add(row.getLong("supplier.id"));
			});
		}
		// The check runs after all rows are read, so zero or one distinct supplier passes and two
		// or more throw.
		if (supplierIdSet.size() > 1) {
			throw new KDBizException(
					ResManager.loadKDString("请选择同一个供应商的发票签收进行操作。", "PurInvoiceService_3", "scm-pur-mservice", new Object[0]));
		}

		return doPush(purReceiptIds, purReceiptEntryIds);
	}

	/**
	 * Pushes the chosen receipt material entries to public reimbursement bills, saves them and
	 * links each saved bill back. Blank ids in idSet (entries without a source receipt) are
	 * skipped; the others must parse as a long, or parseLong throws.
	 */
	private ConvertOperationResult doPush(Set<String> idSet, Set<Long> purReceiptEntryIds) {
		Set<Long> ids = idSet.stream().filter(StringUtils::isNotBlank).map(Long::parseLong).collect(Collectors.toSet());
		List<ListSelectedRow> listSelectedRows = new ArrayList<>(idSet.size());
		String receiptSelectFields = "id,materialentry.id";
		// Both conditions must hold, so only the receipt entries named by the invoices are
		// selected, not every entry of those receipts.
		try (DataSet purReceiptDs = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(), "pur_receipt",
				receiptSelectFields,
				new QFilter[] {
						new QFilter("id", QCP.in, ids).and(new QFilter("materialentry.id", QCP.in, purReceiptEntryIds)) },
				null);) {
			// Setting the entry key and entry primary key makes the push work at material-entry
			// level, not on whole receipts.
			purReceiptDs.forEach(row -> {
				ListSelectedRow listSelectedRow = new ListSelectedRow(row.get("id"));
				listSelectedRow.setEntryEntityKey("materialentry");
				listSelectedRow.setEntryPrimaryKeyValue(row.get("materialentry.id"));
				listSelectedRows.add(listSelectedRow);
			});
		}

		// This exception is raised for any empty selection, before anything is pushed.
		if (listSelectedRows.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("应付发票价税合计为负，不允许下推对公报销单。", "PurInvoiceService_2",
					"scm-pur-mservice", new Object[0]));
		}
		PushArgs pushArgs = new PushArgs("pur_receipt", "er_publicreimbursebill", listSelectedRows);
		// pushAndSave converts and saves in one call; the result carries the ids of the saved
		// target bills.
		ConvertOperationResult convertOperationResult = ConvertServiceHelper.pushAndSave(pushArgs);
		// No target ids means nothing was saved; a null result message becomes an empty string,
		// followed by the bill reports.
		if (convertOperationResult.getTargetBillIds().isEmpty()) {
			throw new KDBizException((convertOperationResult.getMessage() == null ? "" : convertOperationResult.getMessage()) + " " + convertOperationResult.getBillReports().toString());
		}
		// The saved bills are reloaded by id with the full entity type, so the relation helper
		// gets complete objects.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(convertOperationResult.getTargetBillIds().toArray(),
				EntityMetadataCache.getDataEntityType("er_publicreimbursebill"));
		for (DynamicObject dynamicObject : dynamicObjects) {
			// related() is called before handleAfterPush() on each bill through the chained calls.
			new PurInvoiceRelateErpublicReimburse(dynamicObject).related().handleAfterPush();
		}
		return convertOperationResult;
	}

	/**
	 * 删除公共报销单后，回写发票签收的报错状态
	 */
	@Override
	public void writeBackPurInvAfterDelErPublicReimburse(String erBillno) {
		log.info("@@writeBackPurInvAfterDelErPublicReimburse.erBillno:" + erBillno);
		// The helper takes a list, so the single bill number is wrapped in one.
		List<String> erBillnos = new ArrayList<>();
		erBillnos.add(erBillno);
		new PurInvoiceRelateErpublicReimburse().writeBackPurInvAfterDelErPublicReimburse(erBillnos);
	}

	/**
	 * 处理从电商获取的开票结果
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void updateEcInvoice(Map<String, Object> markIdMap) {
		log.info("@@updateEcInvoice.markIdMap:" + markIdMap);
		// An empty map returns before any order query, save or deletion.
		if (markIdMap.isEmpty()) {
			return;
		}
		// Capacity is four times the entry count, for example 3 entries give 12.
		Map<String, Object> failInvoiceMap = new HashMap<>(markIdMap.size() << 2);// cg、suning开票失败的记录，后续要删除单据
		String source = "";
		Set<String> markIdSet = new HashSet<>(markIdMap.size() << 2);
		for(Map.Entry<String, Object> entry : markIdMap.entrySet()) {
			// cg、suning 状态为2时视为开票失败，其余按开票结果更新
			Map<String, String> valueMap = (Map<String, String>)entry.getValue();
			// source is overwritten on each entry. After the loop it holds the source of the last
			// entry iterated, and that source drives both the failure handling and the service
			// lookup for the whole map.
			source = valueMap.get("source");
			if ((EcPlatformEnum.ECPLATFORM_CG.getVal().equals(source) ||EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source) ) 
					&& "2".equals(valueMap.get("status"))) {
				failInvoiceMap.put(entry.getKey(), entry.getValue());
			} else {
				markIdSet.add(entry.getKey());
			}
		}

		// Failures are handled first and always, even when there are none. After that, the
		// remaining mark ids are turned into child order ids and passed to the service chosen by
		// source.
		updateInvoiceAfterFail(failInvoiceMap, source);

		// get ecOrderIdSet
		EcInvoiceFactory.getEcInvoiceServiceBySource(source)
				.updatePurInvoiceAndEcOrder(this.queryEcChildOrderSet(markIdSet, source));
	}

	/**
	 * 根据markid查询电商子订单号
	 */
	private Set<String> queryEcChildOrderSet(Set<String> markIdSet, String source) {
		Set<String> res = new HashSet<>(markIdSet.size() << 2);
		DynamicObjectCollection ecOrderCol;
		// For the JD platforms the number field is aliased as orderid, so the loop below reads the
		// same key whichever branch ran.
		if(EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
			|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)){// 京东订单的orderid取自number字段
			ecOrderCol = QueryServiceHelper
					.query(MalNewOrderUtils.getPlatformId(source), "number orderid", new QFilter[] { new QFilter("markid", QCP.in, markIdSet) });
		} else {
			ecOrderCol = QueryServiceHelper
					.query(MalNewOrderUtils.getPlatformId(source), "orderid", new QFilter[] { new QFilter("markid", QCP.in, markIdSet) });
		}
		// Orders sharing an order id collapse into one entry of the result set.
		ecOrderCol
				.forEach(ecOrder -> res.add(ecOrder.getString("orderid")));
		return res;
	}

	/**
	 * Loads the mall orders with failed mark ids and marks them invoice-failed with the platform's
	 * message. It saves them and then deletes the invoice records tied to those orders.
	 */
	@SuppressWarnings("unchecked")
	private void updateInvoiceAfterFail(Map<String, Object> failInvoiceMap, String source) {
		DynamicObject[] ecOrders = loadCgOrderByMarkId(failInvoiceMap.keySet(), source);
		Set<Long> ecOrderPkSet = new HashSet<>();
		for (DynamicObject ecOrder : ecOrders) {
			String markId = ecOrder.getString("markid");
			// Only orders with a non-empty markid are changed and queued for invoice deletion.
			if (StringUtils.isNotEmpty(markId)) {
				ecOrderPkSet.add(ecOrder.getLong("id"));
				// The failure details are looked up by the order's markid, which is cleared on the
				// next line, so the lookup must come first.
				Map<String, String> valueMap = (Map<String, String>) failInvoiceMap.get(markId);
				ecOrder.set("markid", "");
				ecOrder.set("invoiceresult", valueMap.get("msg"));
				ecOrder.set("invoicestate", PurEcInvoiceEnum.INVOICEFAILED.getVal());
			}
		}
		// Saving is skipped when no order was loaded, but the deletion step still runs with an
		// empty id set.
		if (ecOrders.length > 0) {
			log.info("@@updateInvoiceAfterFail.save:" + ecOrders.length);
			SRMStoreDataTraceHelper.saveStoreData(ecOrders);
		}
		// 开票失败后，删除对应的发票签收单据
		this.deletePurInvoiceByEcOrderIds(ecOrderPkSet);
	}

	/**
	 * Follows mall order ids to mall orders, then to purchase order entries and their poentryid
	 * values, then to invoices whose entries carry those ids, and deletes those invoices.
	 */
	private void deletePurInvoiceByEcOrderIds(Set<Long> ecOrderPkSet) {
		log.info("deletePurInvoiceByEcOrderIds.ecOrderPkSet:" + ecOrderPkSet);
		GenericEcInvoiceService genericEcInvoiceService = new GenericEcInvoiceService();
		DynamicObjectCollection malOrderCol = genericEcInvoiceService.queryMalOrder(new ArrayList<>(ecOrderPkSet));
		DynamicObjectCollection purOrderEntityCol = genericEcInvoiceService.queryPurOrder(malOrderCol);
		Set<String> poEntryIdSet = new HashSet<>();
		for (DynamicObject purOrderRow : purOrderEntityCol) {
			poEntryIdSet.add(purOrderRow.getString("materialentry.poentryid"));
		}
		DynamicObjectCollection purInvoiceCol = QueryServiceHelper.query("pur_invoice", "id",
				new QFilter[] { new QFilter("entryentity1.poentryid1", QCP.in, poEntryIdSet) });
		Set<Long> purInvoiceIdSet = new HashSet<>();
		for (DynamicObject purInvoiceDyn : purInvoiceCol) {
			purInvoiceIdSet.add(purInvoiceDyn.getLong("id"));
		}
		log.info("@@purInvoiceIdSet:" + purInvoiceIdSet);
		// Stops when no invoice is linked, so the delete operation is never called with an empty
		// id array.
		if (purInvoiceIdSet.isEmpty()) {
			return;
		}

		// The operation variables are passed to the delete operation as the strings "true" and
		// "false".
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("WF", String.valueOf(false));
		OperationServiceHelper.executeOperate("delete", "pur_invoice", purInvoiceIdSet.toArray(), option);
	}

	/**
	 * The entity is chosen from the platform id for source, and only the four fields read or
	 * written in updateInvoiceAfterFail are loaded.
	 */
	private DynamicObject[] loadCgOrderByMarkId(Set<String> markIdSet, String source) {
		return BusinessDataServiceHelper.load(
				MalNewOrderUtils.getPlatformId(source), "id,markid,invoiceresult,invoicestate",
				new QFilter[] { new QFilter("markid", QCP.in, markIdSet) });
	}
}
