/*
 * Links a public reimbursement bill (er_publicreimbursebill) pushed from purchase receipts to the
 * purchase invoices, e-commerce orders and receipt returns behind each of its expense entries,
 * then updates and saves that bill. The bill constructor builds one child instance per expense
 * entry, keyed by entry id, and fills it by querying receipt, invoice and e-commerce order data;
 * it also appends invoice entries to the bill in memory. After construction, related() writes
 * invoice details and invoice-expense link rows onto a freshly loaded copy and saves it.
 * handleAfterPush() instead recalculates amounts for returns, the payee entry and invoice tax
 * rates on the held bill before saving it. The public writeBack methods are independent of that
 * state and set or clear payment flags on purchase invoice entries when bills are saved or
 * deleted.
 */
package kd.scm.pur.service.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 发票/入账明细关联公报费用 实体类
 *
 */
public class PurInvoiceRelateErpublicReimburse {

	/**
	 * Shared logger; failed saves and the invoice write-back results are recorded through it.
	 */
	private static final Log log = LogFactory.getLog(PurInvoiceRelateErpublicReimburse.class.getName());

	/**
	 * Entity key of the public reimbursement bill, used for loading, saving and deleting it.
	 */
	private static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";

	/**
	 * 公报费用单费用分录行的主键
	 */
	private String expenseEntryId;

	/**
	 * 公报费用单费用分录行
	 */
	private DynamicObject expenseEntry;

	/**
	 * 公报费用单发票分录行的主键
	 */
	private String invoiceEntryId;

	/**
	 * 采购收货分录行的主键
	 */
	private String purReceiptEntryId;

	/**
	 * 采购订单分录行的主键
	 */
	private String purOrderEntryId;

	/**
	 * Primary key of the e-commerce order taken from the purchase invoice entry; zero or null
	 * means the invoice has no such order.
	 */
	private Long ecOrderPk;

	/**
	 * 发票类型的编码
	 */
	private String invoiceType;

	/**
	 * 发票代码
	 */
	private String invoiceCode;

	/**
	 * 发票号码
	 */
	private String invoiceNo;

	/**
	 * 发票税额（电商订单）
	 */
	private BigDecimal invoiceTax;

	/**
	 * 发票金额（电商订单）
	 */
	private BigDecimal invoiceAmount;

	/**
	 * Platform value of the first e-commerce order found, or the self-built value when none was
	 * found; set only on the bill-level instance and read by handleAfterPush.
	 */
	private String platform;

	/**
	 * 公报费用单
	 */
	private DynamicObject erPublicReimburseDyn;

	/**
	 * 费用分录行 - 发票关联实体类的映射
	 */
	private final Map<String, PurInvoiceRelateErpublicReimburse> expenseEntryIdInvoiceRelatedMap = new HashMap<>();

	/**
	 * 空构造函数
	 */
	public PurInvoiceRelateErpublicReimburse() {

	}

	/**
	 * 公报费用单的关联实体类的构造函数
	 *
	 * @param erPublicReimburseDyn 公报费用单
	 */
	public PurInvoiceRelateErpublicReimburse(final DynamicObject erPublicReimburseDyn) {
		// The bill-level instance keeps this object; related() uses only its primary key and
		// reloads the bill, while handleAfterPush edits and saves this same object.
		this.erPublicReimburseDyn = erPublicReimburseDyn;
		DynamicObjectCollection expenseEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
		// A bill with no expense entries leaves the map empty and platform null, so later
		// recalculations see no entries.
		if (expenseEntryCol.isEmpty()) {
			return;
		}

		Set<Long> purReceiptEntryIdSet = new HashSet<>();
		Set<String> purReceiptEntryIdStrSet = new HashSet<>();
		// Each expense entry gets its own child instance; the children hold per-line data, and
		// only this bill-level instance owns the map. Every entry must carry a numeric
		// wbsrcentryid, because Long.valueOf below throws on anything else.
		for (DynamicObject expEntry : expenseEntryCol) {
			PurInvoiceRelateErpublicReimburse invoiceRelated = new PurInvoiceRelateErpublicReimburse();
			invoiceRelated.expenseEntryId = expEntry.getString("id");
			invoiceRelated.expenseEntry = expEntry;
			invoiceRelated.purReceiptEntryId = expEntry.getString("wbsrcentryid");
			// 公报费用单分录下面的收货单分录ID 和发票收货的进行查询
			purReceiptEntryIdSet.add(Long.valueOf(invoiceRelated.purReceiptEntryId));
			purReceiptEntryIdStrSet.add(invoiceRelated.purReceiptEntryId);
			expenseEntryIdInvoiceRelatedMap.put(invoiceRelated.expenseEntryId, invoiceRelated);
		}

		// Invoices are looked up by the string form of the receipt entry ids, while the receipt
		// query below uses the Long form, which is why two sets are kept.
		DynamicObjectCollection purInvoiceCol = queryRelatedPurInvoice(purReceiptEntryIdStrSet);

		// Invoice entries are appended to the in-memory bill here, before the matching at the end
		// of the constructor reads the same invoiceentry collection.
		insertErInvoiceEntry(purInvoiceCol, erPublicReimburseDyn);

		DynamicObjectCollection purReceiptEntryCol = queryPurReceiptEntry(purReceiptEntryIdSet);
		Set<String> purOrderEntryIdSet = new HashSet<>();
		// Each receipt row is compared with every child, so one receipt entry shared by several
		// expense entries gives all of them the same order entry id.
		for (DynamicObject purReceiptEntry : purReceiptEntryCol) {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				if (purReceiptEntry.getString("materialentry.id").equals(invoiceRelated.purReceiptEntryId)) {
					invoiceRelated.purOrderEntryId = purReceiptEntry.getString("materialentry.poentryid");
					purOrderEntryIdSet.add(invoiceRelated.purOrderEntryId);
				}
			});
		}

		DynamicObjectCollection purInvoiceEntryCol = queryPurInvoiceEntry(purOrderEntryIdSet);
		// With no invoice for any order entry, the method stops here: ecOrderPk, invoice type and
		// platform stay null, and handleAfterPush then takes the self-built path.
		if (purInvoiceEntryCol.isEmpty()) {
			return;
		}
		Set<Long> ecOrderPkSet = new HashSet<>();
		// A later invoice row with the same order entry id overwrites the e-commerce order and
		// invoice type set by an earlier one.
		for (DynamicObject purInvoiceEntry : purInvoiceEntryCol) {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				if (purInvoiceEntry.getString("entryentity1.poentryid1").equals(invoiceRelated.purOrderEntryId)) {
					invoiceRelated.ecOrderPk = purInvoiceEntry.getLong("entryentity1.ecorder");
					invoiceRelated.invoiceType = purInvoiceEntry.getString("invtypeid.number");
					if (invoiceRelated.ecOrderPk != null && invoiceRelated.ecOrderPk != 0L) {
						ecOrderPkSet.add(invoiceRelated.ecOrderPk);// 电商订单id 集合
					}
				}
			});
		}

		String source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
		// Only one pk from the set is consulted, so the platform of whichever pk the HashSet
		// yields first decides the platform for all entries; with no pk the self-built value
		// stays.
		if (ecOrderPkSet.stream().findFirst().isPresent()) {
			source = MalNewOrderUtils.getPlatformByEcOrderPk(ecOrderPkSet.stream().findFirst().get());
		}
		this.platform = source;
		String ecEntityKey = MalNewOrderUtils.getPlatformId(source);
		// A null entity key means no e-commerce order table is queried, so invoice code, number,
		// amount and tax stay null for every entry.
		if (ecEntityKey == null) {
			return;
		}
		DynamicObjectCollection ecOrderDynCol = queryEcOrderDynCol(ecOrderPkSet, ecEntityKey);
		for (DynamicObject ecOrderDyn : ecOrderDynCol) {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				// Entries whose invoice had no e-commerce order are skipped, which also keeps the
				// unboxing in the comparison below from seeing null.
				if (invoiceRelated.ecOrderPk == null) {
					return;
				}
				// ecOrderPk is unboxed so the ids are compared by value rather than by Long
				// identity.
				if (ecOrderDyn.getLong("id") == invoiceRelated.ecOrderPk.longValue()) {
					invoiceRelated.invoiceCode = ecOrderDyn.getString("invoicecode");
					invoiceRelated.invoiceNo = ecOrderDyn.getString("invoiceid");
					invoiceRelated.invoiceAmount = ecOrderDyn.getBigDecimal("invoiceamount");
					invoiceRelated.invoiceTax = ecOrderDyn.getBigDecimal("invoicetax");
				}
			});
		}

		DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
		// The invoice entry id of an expense entry is found by matching the invoice number from
		// its e-commerce order against the bill's invoice entries, including those just inserted;
		// entries without a match keep a null invoiceEntryId.
		for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				if (erInvoiceEntry.getString("invoiceno").equals(invoiceRelated.invoiceNo)) {
					invoiceRelated.invoiceEntryId = erInvoiceEntry.getString("id");
				}
			});
		}
	}

	/**
	 * 关联发票/入账明细 处理分录数据 保存对公报费用单
	 */
	public PurInvoiceRelateErpublicReimburse related() {
		// Only an instance built from a bill can relate; the empty constructor leaves
		// erPublicReimburseDyn null.
		if (this.erPublicReimburseDyn == null) {
			throw new KDBizException("can not related");
		}
		// The bill is reloaded from the database by primary key, so the fields written by
		// processInvoiceAndExpenseEntry go onto the stored version rather than onto the object
		// held since construction.
		processInvoiceAndExpenseEntry(
				BusinessDataServiceHelper.loadSingle(this.erPublicReimburseDyn.getPkValue(), ER_PUBLICREIMBURSEBILL));
		return this;
	}

	/**
	 * 关联发票/入账明细 处理分录数据 保存对公报费用单
	 */
	public PurInvoiceRelateErpublicReimburse handleAfterPush() {
		// Only an instance built from a bill can do this, for the same reason as related().
		if (this.erPublicReimburseDyn == null) {
			throw new KDBizException("can not handleAfterPush");
		}
		// A null platform, left when the constructor returns early because no e-commerce order was
		// found, takes the self-built path like ECPLATFORM_SELF.
		if (platform == null || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
			recalForReceiptReturn();
		}else {
			recalForReceiptReturnEc();
		}

		// Runs after the recalculation because it copies the header approveamount and the expense
		// amounts just changed.
		handleAccountEntry();

		handleErInvoiceEntry();

		// The whole held bill is saved, including any invoice entries appended in the constructor.
		saveErPublicReimburseBill(this.erPublicReimburseDyn);

		return this;
	}

	/**
	 * For e-commerce orders a returned receipt line reduces its expense entry by the returned sums
	 * rather than negating it. A one-element array carries the header total because the lambdas
	 * cannot reassign a local variable. Example: approveamount 1000 and a sumrecretloctaxamount of
	 * 200 for one linked receipt entry leave 800 in all four header amount fields.
	 */
	private void recalForReceiptReturnEc() {
		Map<String, Map<String, BigDecimal>> purReceiptEntryIdRetMap = queryReceiptEntryIdToFiledMap();
		BigDecimal[] approveamount = new BigDecimal[] { this.erPublicReimburseDyn.getBigDecimal("approveamount") };
		// Every return total is applied to each expense entry that points at the same receipt
		// entry; receipt entries without returns are absent from the map and leave their entries
		// untouched.
		purReceiptEntryIdRetMap.forEach((purReceiptEntry, retMap) -> {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				if (invoiceRelated.purReceiptEntryId.equals(purReceiptEntry)) {
					// The header total drops by the local-currency tax-inclusive return amount,
					// while expenseamount below drops by the original-currency amount.
					approveamount[0] = approveamount[0].subtract(retMap.get("sumrecretloctaxamount"));
					BigDecimal expenseamount = invoiceRelated.expenseEntry.getBigDecimal("expenseamount");
					invoiceRelated.expenseEntry.set("expenseamount",
							expenseamount.subtract(retMap.get("sumrecrettaxamount")));
					BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
					invoiceRelated.expenseEntry.set("currexpenseamount",
							currexpenseamount.subtract(retMap.get("sumrecretloctaxamount")));

					BigDecimal expeapproveamount = invoiceRelated.expenseEntry.getBigDecimal("expeapproveamount");
					invoiceRelated.expenseEntry.set("expeapproveamount",
							expeapproveamount.subtract(retMap.get("sumrecrettaxamount")));
					BigDecimal expeapprovecurramount = invoiceRelated.expenseEntry.getBigDecimal("expeapprovecurramount");
					invoiceRelated.expenseEntry.set("expeapprovecurramount",
							expeapprovecurramount.subtract(retMap.get("sumrecretloctaxamount")));

					BigDecimal orientryamount = invoiceRelated.expenseEntry.getBigDecimal("orientryamount");
					invoiceRelated.expenseEntry.set("orientryamount",
							orientryamount.subtract(retMap.get("sumrecretamount")));
					BigDecimal taxamount = invoiceRelated.expenseEntry.getBigDecimal("taxamount");
					invoiceRelated.expenseEntry.set("taxamount", taxamount.subtract(retMap.get("sumrecrettax")));

					BigDecimal price = invoiceRelated.expenseEntry.getBigDecimal("price");
					invoiceRelated.expenseEntry.set("price", price.subtract(retMap.get("sumrecretamount")));
					BigDecimal curprice = invoiceRelated.expenseEntry.getBigDecimal("curprice");
					invoiceRelated.expenseEntry.set("curprice", curprice.subtract(retMap.get("sumrecretlocamount")));

					BigDecimal approvetax = invoiceRelated.expenseEntry.getBigDecimal("approvetax");
					invoiceRelated.expenseEntry.set("approvetax", approvetax.subtract(retMap.get("sumrecrettax")));
				}
			});
		});
		// The four header amounts are set to the same reduced total.
		this.erPublicReimburseDyn.set("reimburseamount", approveamount[0]);
		this.erPublicReimburseDyn.set("approveamount", approveamount[0]);
		this.erPublicReimburseDyn.set("payamount", approveamount[0]);
		this.erPublicReimburseDyn.set("notpayamount", approveamount[0]);

		DynamicObjectCollection erEntryCol = this.erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
		// The expense entry collection is rebuilt from the children, keeping only entries whose
		// expenseamount is still above zero, so fully returned lines disappear from the bill.
		erEntryCol.clear();
		for (PurInvoiceRelateErpublicReimburse invoiceRelated : expenseEntryIdInvoiceRelatedMap.values()) {
			if (invoiceRelated.expenseEntry != null
					&& invoiceRelated.expenseEntry.getBigDecimal("expenseamount").compareTo(BigDecimal.ZERO) > 0) {
				erEntryCol.add(invoiceRelated.expenseEntry);
			}
		}
		// When every line was fully returned, the already saved bill is deleted before the
		// exception, so no empty bill remains.
		if (erEntryCol.isEmpty()) {
			rollback();
			throw new KDBizException(ResManager.loadKDString("\u5173\u8054\u6536\u8d27\u884c\u5df2\u5168\u90e8\u9000\u8d27\uff0c\u65e0\u6cd5\u751f\u6210\u5bf9\u516c\u62a5\u9500\u5355\u3002", "PurInvoiceRelateErpublicReimburse_0",
					"scm-pur-mservice", new Object[0]));
		}
	}

	/**
	 * 根据pur_receipt_return 按收货分录汇总退货的数量、金额、税额
	 * 
	 */
	private Map<String/* purReceiptEntryId */, Map<String, BigDecimal>> queryReceiptEntryIdToFiledMap() {
		// The receipt entry ids of all expense entries select the return rows whose
		// materialentry.srcentryid points at them.
		Set<String> purReceiptEntryIdSet = new HashSet<>(expenseEntryIdInvoiceRelatedMap.size());
		expenseEntryIdInvoiceRelatedMap
				.forEach((expEntryId, invoiceRelated) -> purReceiptEntryIdSet.add(invoiceRelated.purReceiptEntryId));
		QFilter filter = new QFilter("materialentry.srcentryid", "in", purReceiptEntryIdSet).and("isreturn", "=", true);
		String selectFields = "isreturn,id,loccurr.id,curr.id,purorg.id,materialentry.srcentryid,materialentry.qty,materialentry.taxprice,materialentry.price";
		Map<String, Map<String, BigDecimal>> purReceiptEntryIdRetMap = new HashMap<>(purReceiptEntryIdSet.size());
		Map<String, BigDecimal> receiptEntryIdExChangeRateMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceRelateErpublicReimburse.class.getName(),
				"pur_receipt_return", selectFields, new QFilter[] { filter }, null)) {
			// Return rows are grouped by the receipt entry they came from: quantities are summed,
			// the exchange rate is taken from the first row of each group, and taxprice and price
			// are overwritten by each later row, so the last row's prices apply to the whole
			// summed quantity.
			ds.forEach(row -> {
				String receiptEntryId = row.getString("materialentry.srcentryid");
				purReceiptEntryIdRetMap.putIfAbsent(receiptEntryId, new HashMap<>(16));
				Map<String, BigDecimal> filedToValueMap = purReceiptEntryIdRetMap.get(receiptEntryId);

				BigDecimal qty = row.getBigDecimal("materialentry.qty");
				BigDecimal alreadyQty = filedToValueMap.get("qty");
				if (alreadyQty != null) {
					qty = qty.add(alreadyQty);
				}
				filedToValueMap.put("qty", qty);

				BigDecimal exChangeRate = receiptEntryIdExChangeRateMap.get(receiptEntryId);
				if (exChangeRate == null) {
					// The rate is looked up from the local currency, transaction currency and
					// purchase organisation of the row, once per receipt entry.
					exChangeRate = ExchangeHelper.getExChangeRateByOrg(row.getLong("loccurr.id"),
							row.getLong("curr.id"), row.getLong("purorg.id"));
					receiptEntryIdExChangeRateMap.putIfAbsent(receiptEntryId, exChangeRate);
				}

				BigDecimal taxprice = row.getBigDecimal("materialentry.taxprice");
				filedToValueMap.put("taxprice", taxprice);

				BigDecimal price = row.getBigDecimal("materialentry.price");
				filedToValueMap.put("price", price);
			});
		}
		// Derived sums, traced: returned quantities 2 and 3 give qty 5; with taxprice 11.3, price
		// 10 and rate 1, sumrecrettaxamount is 56.5, sumrecretamount 50, both local values are the
		// same, and sumrecrettax is 6.5.
		for (Map.Entry<String, Map<String, BigDecimal>> entry : purReceiptEntryIdRetMap.entrySet()) {
			String receiptEntryId = entry.getKey();
			Map<String, BigDecimal> filedToValueMap = entry.getValue();
			BigDecimal exChangeRate = receiptEntryIdExChangeRateMap.get(receiptEntryId);
			BigDecimal qty = filedToValueMap.get("qty");
			BigDecimal taxprice = filedToValueMap.get("taxprice");
			BigDecimal price = filedToValueMap.get("price");

			BigDecimal sumrecrettaxamount = taxprice.multiply(qty);
			// The keys are new in each map, so putIfAbsent stores every value here.
			filedToValueMap.putIfAbsent("sumrecrettaxamount", sumrecrettaxamount);

			BigDecimal sumrecretloctaxamount = sumrecrettaxamount.multiply(exChangeRate);
			filedToValueMap.putIfAbsent("sumrecretloctaxamount", sumrecretloctaxamount);

			BigDecimal sumrecretamount = price.multiply(qty);
			filedToValueMap.putIfAbsent("sumrecretamount", sumrecretamount);

			BigDecimal sumrecretlocamount = sumrecretamount.multiply(exChangeRate);
			filedToValueMap.putIfAbsent("sumrecretlocamount", sumrecretlocamount);

			BigDecimal sumrecrettax = sumrecrettaxamount.subtract(sumrecretamount);
			filedToValueMap.putIfAbsent("sumrecrettax", sumrecrettax);
		}
		return purReceiptEntryIdRetMap;
	}

	/**
	 * 进行删除 保证事务性
	 */
	private void rollback() {
		// Deletes the bill with the same operation options as the save, relaxed strict checking
		// and the permission flag set.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		OperationServiceHelper.executeOperate("delete", ER_PUBLICREIMBURSEBILL, new Object[] { this.erPublicReimburseDyn.getPkValue() }, option);
	}

	/**
	 * 当收货行存在退货时，将对应费用分录的金额取反，并重新计算对公报销单的金额
	 */
	private void recalForReceiptReturn() {

		// For self-built orders an expense entry whose receipt entry has a return is negated in
		// full rather than reduced by the returned quantity.
		Set<Long> purReceiptEntryIdSet = new HashSet<>(expenseEntryIdInvoiceRelatedMap.size());
		expenseEntryIdInvoiceRelatedMap
				.forEach((expEntryId, invoiceRelated) -> purReceiptEntryIdSet.add(Long.parseLong(invoiceRelated.purReceiptEntryId)));
		
		QFilter filter = new QFilter("materialentry.id", "in", purReceiptEntryIdSet)
				.and("isreturn", "=", true);
		String selectFields = "materialentry.id";
		DynamicObjectCollection returnOrderRows = QueryServiceHelper.query("pur_receipt_return", selectFields,
				new QFilter[] { filter });
		// Ids from the return rows' materialentry.id are compared as strings with each child's
		// purReceiptEntryId.
		Set<String> returnOrderEntryIds = returnOrderRows.stream().map(row -> row.getString("materialentry.id"))
				.collect(Collectors.toSet());
		// The header total is rebuilt from zero in local currency: returned lines are subtracted
		// and the others added. Example: lines of 300 and 100 where the 100 line is returned give
		// 300 - 100 = 200.
		BigDecimal approveamount = BigDecimal.ZERO;
		for (Map.Entry<String, PurInvoiceRelateErpublicReimburse> invoiceRelatedEntry : this.expenseEntryIdInvoiceRelatedMap
				.entrySet()) {
			PurInvoiceRelateErpublicReimburse invoiceRelated = invoiceRelatedEntry.getValue();
			String purReceiptEntryId = invoiceRelated.purReceiptEntryId;
			if (returnOrderEntryIds.contains(purReceiptEntryId)) {
				BigDecimal expenseamount = invoiceRelated.expenseEntry.getBigDecimal("expenseamount");
				invoiceRelated.expenseEntry.set("expenseamount", expenseamount.negate());
				BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
				invoiceRelated.expenseEntry.set("currexpenseamount", currexpenseamount.negate());

				BigDecimal expeapproveamount = invoiceRelated.expenseEntry.getBigDecimal("expeapproveamount");
				invoiceRelated.expenseEntry.set("expeapproveamount", expeapproveamount.negate());
				BigDecimal expeapprovecurramount = invoiceRelated.expenseEntry.getBigDecimal("expeapprovecurramount");
				invoiceRelated.expenseEntry.set("expeapprovecurramount", expeapprovecurramount.negate());

				BigDecimal orientryamount = invoiceRelated.expenseEntry.getBigDecimal("orientryamount");
				invoiceRelated.expenseEntry.set("orientryamount", orientryamount.negate());
				// The negated tax equals the negated tax-inclusive amount minus the negated net
				// amount, e.g. expense 113 and net 100 give -113 - (-100) = -13, written to both
				// taxamount and approvetax.
				BigDecimal taxamount = expenseamount.negate().subtract(orientryamount.negate());
				invoiceRelated.expenseEntry.set("taxamount", taxamount);
				invoiceRelated.expenseEntry.set("approvetax", taxamount);
				// currexpenseamount still holds the value read before negation, so subtracting it
				// removes the line's local amount from the total.
				approveamount = approveamount.subtract(currexpenseamount);
				continue;
			}
			BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
			approveamount = approveamount.add(currexpenseamount);
		}
		
		this.erPublicReimburseDyn.set("reimburseamount", approveamount);
		this.erPublicReimburseDyn.set("approveamount", approveamount);
		this.erPublicReimburseDyn.set("payamount", approveamount);
		this.erPublicReimburseDyn.set("notpayamount", approveamount);
	}

	/**
	 * 处理对公报销单的收款单位
	 */
	private void handleAccountEntry() {
		DynamicObjectCollection accountEntryCol = this.erPublicReimburseDyn.getDynamicObjectCollection("accountentry");
		// Reads the header approveamount written by either recalculation, so this must run after
		// them.
		BigDecimal approveAmount = this.erPublicReimburseDyn.getBigDecimal("approveamount");
		BigDecimal expenseAmount = BigDecimal.ZERO;
		// Sums expenseamount of all children, giving the original-currency totals, while
		// approveamount fills the local-currency fields.
		for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : this.expenseEntryIdInvoiceRelatedMap
				.values()) {
			if (purInvoiceRelateErpublicReimburse.expenseEntry != null)
				expenseAmount = expenseAmount.add(purInvoiceRelateErpublicReimburse.expenseEntry.getBigDecimal("expenseamount"));
		}
		// Only the first payee entry is updated and kept; any others are dropped when the
		// collection is cleared and refilled with it.
		if (!accountEntryCol.isEmpty()) {
			DynamicObject accountEntry = accountEntryCol.get(0);
			accountEntry.set("orireceiveamount", expenseAmount);
			accountEntry.set("receiveamount", approveAmount);
			accountEntry.set("accnotpayamount", approveAmount);
			accountEntry.set("oriaccnotpayamount", expenseAmount);

			String payeraccount = accountEntry.getString("payeraccount");
			// Accounts longer than four characters are masked as the first four characters, six
			// asterisks and the last five; e.g. ABCDEFGHIJ becomes ABCD******FGHIJ.
			if (StringUtils.isNotBlank(payeraccount) && payeraccount.length() > 4) {
				String payeraccount01 = payeraccount.substring(0, 4) + "******"
						+ payeraccount.substring(payeraccount.length() - 5);
				accountEntry.set("payeraccount01", payeraccount01);
			}
			accountEntryCol.clear();
			accountEntryCol.add(accountEntry);
		}
	}

	/**
	 * 处理对公公报费用单的发票分录
	 */
	private void handleErInvoiceEntry() {
		DynamicObjectCollection erInvoiceEntryCol = this.erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
		// Each invoice entry is matched to the children by invoiceEntryId, so only entries linked
		// in the constructor get a rate.
		for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
			for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : expenseEntryIdInvoiceRelatedMap.values()) {
				// Zero invoice amounts are skipped because the division below would throw.
				if (erInvoiceEntry.getString("id").equals(purInvoiceRelateErpublicReimburse.invoiceEntryId)
						&& BigDecimal.ZERO.compareTo(purInvoiceRelateErpublicReimburse.invoiceAmount) != 0) {
					// The rate is tax divided by amount, rounded half-up to four places and
					// multiplied by 100; e.g. tax 13 and amount 113 give 0.1150, stored as the
					// string 11.5000.
					erInvoiceEntry.set("alltaxrate",
							purInvoiceRelateErpublicReimburse.invoiceTax.divide(purInvoiceRelateErpublicReimburse.invoiceAmount, 4, RoundingMode.HALF_UP)
									.multiply(new BigDecimal("100")).toPlainString());
				}
			}
		}
	}

	/**
	 * 处理对公报费用单的费用分录字段和发票&费用关联表头
	 * @param erPublicReimburseDyn
	 */
	private void processInvoiceAndExpenseEntry(final DynamicObject erPublicReimburseDyn) {
		// This receives the reloaded bill from related(), not the object held since construction.
		Objects.requireNonNull(erPublicReimburseDyn);
		DynamicObjectCollection invoiceAndExpenseEntryCol = erPublicReimburseDyn
				.getDynamicObjectCollection("invoiceandexpense");

		DynamicObjectCollection expenseEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
		// Expense entries of the reloaded bill are matched to the children by id and get invoice
		// type, code and number; entries with no child keep their values.
		for (DynamicObject expEntry : expenseEntryCol) {
			expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
				if (expEntry.getString("id").equals(expEntryId)) {
					// 填写发票类型
					expEntry.set("invoicetypeitem", invoiceRelated.invoiceType);
					expEntry.set("invoicelink", invoiceRelated.invoiceCode);
					expEntry.set("invoiceno_entry", invoiceRelated.invoiceNo);
				}
			});
		}

		// One invoice-expense link row is added per child, even when its invoiceEntryId is null; a
		// bill related twice gets the rows added again.
		expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
			DynamicObject invoiceAndExpense = new DynamicObject(invoiceAndExpenseEntryCol.getDynamicObjectType());
			invoiceAndExpense.set("expenseentryid", expEntryId);
			invoiceAndExpense.set("invoiceentryid", invoiceRelated.invoiceEntryId);
			invoiceAndExpenseEntryCol.add(invoiceAndExpense);
		});
		saveErPublicReimburseBill(erPublicReimburseDyn);
	}

	/**
	 * 保存对公报费用单
	 *
	 * @param erPublicReimburseDyn
	 */
	private OperationResult saveErPublicReimburseBill(final DynamicObject erPublicReimburseDyn) {
		// Saves with strict checking relaxed and the permission flag set.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", ER_PUBLICREIMBURSEBILL,
				new DynamicObject[] { erPublicReimburseDyn }, option);
		// A failed save is logged and thrown, so callers do not go on as if it were saved.
		if (!operationResult.isSuccess()) {
			// The message joins all error and validation info of the result.
			String message = "\u4fdd\u5b58\u5bf9\u516c\u62a5\u9500\u5355\u5931\u8d25\uff1a" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
			log.warn(message);
			throw new KDBizException(message);
		}
		return operationResult;
	}

	/**
	 * 插入对公报费用单发票分录
	 *
	 * @param purInvoiceCol
	 * @param erPublicReimburseDyn
	 */
	private void insertErInvoiceEntry(final DynamicObjectCollection purInvoiceCol,
			final DynamicObject erPublicReimburseDyn) {
		// Each purchase invoice row becomes a new invoice entry on the bill, in memory only; it is
		// persisted when handleAfterPush saves the bill.
		DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
		// One id is generated per invoice row in advance and assigned in order through index, so
		// the array length always matches the loop.
		long[] pks = DBServiceHelper.genLongIds("t_er_pubinvoiceandexpense", purInvoiceCol.size());
		int index = 0;
		// invaddr is written only when the bill's invoice entry type defines that property.
		boolean isHasInvAddr = erInvoiceEntryCol.getDynamicObjectType().getProperties().containsKey("invaddr");
		for (DynamicObject purInvoiceEntry : purInvoiceCol) {
			DynamicObject erInvoiceEntry = new DynamicObject(erInvoiceEntryCol.getDynamicObjectType());
			erInvoiceEntry.set("id", pks[index++]);
			erInvoiceEntry.set("invoicetype", purInvoiceEntry.getString("invtypeid.number"));
			erInvoiceEntry.set("invoicecode", purInvoiceEntry.getString("entryentity.invcode"));
			erInvoiceEntry.set("invoiceno", purInvoiceEntry.getString("entryentity.invno"));
			erInvoiceEntry.set("serialno", purInvoiceEntry.getString("entryentity.invserialnum"));
			erInvoiceEntry.set("invoicedate", purInvoiceEntry.getDate("entryentity.invdate"));
			erInvoiceEntry.set("totalamount", purInvoiceEntry.getString("entryentity.invamount"));
			erInvoiceEntry.set("taxamount_invoice", purInvoiceEntry.getString("entryentity.invtax"));
			erInvoiceEntry.set("invoicenotaxamount", purInvoiceEntry.getString("entryentity.invoiceamount"));
			erInvoiceEntry.set("invoicefrom", "5");
			erInvoiceEntry.set("count", BigDecimal.ONE);
			String invremark = purInvoiceEntry.getString("entryentity.invremark");
			// Remarks longer than 255 characters are cut to their first 255; null is passed
			// through as is.
			erInvoiceEntry.set("remark_invoice", invremark != null && invremark.length() > 255 ? invremark.substring(0, 255) : invremark);
			if (isHasInvAddr) {
				erInvoiceEntry.set("invaddr", purInvoiceEntry.getString("entryentity.invaddr"));
			}
			erInvoiceEntryCol.add(erInvoiceEntry);
		}
	}

	/**
	 * 查询发票信息(按发票代码和发票号码去重)
	 *
	 * @param purReceiptEntryIdSet
	 * @return
	 */
	private DynamicObjectCollection queryRelatedPurInvoice(final Set<String> purReceiptEntryIdSet) {
		// An empty or null set returns an empty collection without querying.
		if (purReceiptEntryIdSet == null || purReceiptEntryIdSet.isEmpty()) {
			return new DynamicObjectCollection();
		}
		String selectField = "invtypeid.number,entryentity.invcode," + "entryentity.invno,entryentity.invamount,"
				+ "entryentity.invtax,entryentity.invoiceamount," + "entryentity.invdate,entryentity.invaddr,"
				+ "entryentity.invremark,entryentity.invserialnum";
		Set<String> invCodeSet = new HashSet<>(purReceiptEntryIdSet.size());
		// Only audited purchase invoices whose entries come from the given receipt entries are
		// read.
		QFilter qFilter = new QFilter("entryentity1.srcentryid1", "in", purReceiptEntryIdSet);
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		DynamicObjectCollection res = QueryServiceHelper.query("pur_invoice", selectField,qFilter.toArray());
		// Set.add returns false for a repeated invoice code and number, so only the first row of
		// each invoice is kept.
		res.removeIf(purInvoiceEntry -> !invCodeSet.add(purInvoiceEntry.getString("entryentity.invcode") + "_" + purInvoiceEntry.getString("entryentity.invno")));
		return res;
	}

	/**
	 * 查询电子订单详情 invoicecode 发票代码 invoiceid 发票号码 invoiceamount 发票金额 invoicetax 发票税额
	 *
	 * @param ecOrderPkSet 电商订单的id的集合
	 * @return
	 */
	private DynamicObjectCollection queryEcOrderDynCol(Set<Long> ecOrderPkSet, String ecEntityKey) {
		// The order table comes from the platform found in the constructor, so all pks are looked
		// up in that one table.
		String selectFields = "id,invoicecode,invoiceid,invoiceamount,invoicetax";
		return QueryServiceHelper.query(ecEntityKey, selectFields,
				new QFilter[] { new QFilter("id", "in", ecOrderPkSet) });
	}

	/**
	 * 根据采购订单分录id查询发票信息
	 *
	 * @param purOrderEntryIdSet
	 * @return
	 */
	private DynamicObjectCollection queryPurInvoiceEntry(final Set<String> purOrderEntryIdSet) {
		// Unlike queryRelatedPurInvoice, this lookup by order entry id has no bill status filter.
		String selectFields = "invtypeid.number,supplier.id,entryentity1.ecorder,entryentity1.poentryid1";
		return QueryServiceHelper.query("pur_invoice", selectFields,
				new QFilter[] { new QFilter("entryentity1.poentryid1", "in", purOrderEntryIdSet) });
	}

	/**
	 * 查询采购收货的分录
	 *
	 * @param purReceiptEntryIdSet
	 * @return
	 */
	private DynamicObjectCollection queryPurReceiptEntry(final Set<Long> purReceiptEntryIdSet) {
		// The result has one row per receipt entry, whose poentryid links it to the purchase order
		// entry.
		String selectFields = "id,materialentry.id,materialentry.poentryid";
		return QueryServiceHelper.query("pur_receipt", selectFields,
				new QFilter[] { new QFilter("materialentry.id","in", purReceiptEntryIdSet) });
	}

	/**
	 * 删除对公报销单后清空发票签收单的回写信息
	 *
	 * @param erBillnos
	 */
	public void writeBackPurInvAfterDelErPublicReimburse(List<String> erBillnos) {
		// Clears the payment marks that writeBackPurInvByPoentryIdErBillNoMap sets with type 2
		// when those bills are deleted.
		String selectFields = "billno,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno";
		DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
				new QFilter[] { new QFilter("entryentity1.entrypaytype", "=", "2")
						.and("entryentity1.entrypaybillno", "in", erBillnos) }, null);
		List<String> billNos = new ArrayList<>(purInvoiceDyns.length);
		// With no matching invoice nothing is logged or saved.
		if (purInvoiceDyns.length > 0) {
			for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
				DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
				// Only the entries written by the deleted bills are cleared.
				for (DynamicObject entry : entryCol) {
					if (!"2".equals(entry.getString("entrypaytype")) || !erBillnos.contains(entry.getString("entrypaybillno"))) {
						continue;
					}
					// The three flags are reset to empty strings rather than null.
					entry.set("isentrypay", "");
					entry.set("entrypaytype", "");
					entry.set("entrypaybillno", "");
				}
				billNos.add(purInvoiceDyn.getString("billno"));
			}
			log.info("\u5bf9\u516c\u62a5\u9500\u5355" + erBillnos + "\u5220\u9664\u53cd\u5199\u53d1\u7968\u7b7e\u6536\u5355\uff1a" + billNos);
			// All loaded invoices are saved together with their cleared entries.
			SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
		}
	}

	/**
	 * 保存的时候处理回写对公报销单
	 *
	 * @param erPks
	 */
	public void writeBackPurInvAfterSaveErPublicReimburse(List<Long> erPks) {
		// Maps each receipt entry id to the bill number of the expense entry sourced from it; when
		// several bills point at the same receipt entry, the last row read wins.
		Map<String, String> receiptEntryIdErBillNoMap = new HashMap<>(32);
		try (DataSet erDs = QueryServiceHelper.queryDataSet(PurInvoiceRelateErpublicReimburse.class.getName(),
				"er_publicreimbursebill", "billno,expenseentryentity.wbsrcbillid,expenseentryentity.wbsrcentryid",
				new QFilter[] { new QFilter("id", "in", erPks).and("expenseentryentity.wbsrcbilltype", "=", "pur_receipt") }, null)) {
			erDs.forEach(row -> {
				receiptEntryIdErBillNoMap.put(row.getString("expenseentryentity.wbsrcentryid"),
						row.getString("billno"));
			});
		}
		log.info("\u53cd\u5199\u6570\u636ereceiptEntryIdErBillnoMap\uff1a" + receiptEntryIdErBillNoMap);
		// Bills with no expense entry sourced from purchase receipts write nothing back.
		if (receiptEntryIdErBillNoMap.isEmpty()) {
			return;
		}
		writeBackPurInvByPoentryIdErBillNoMap(receiptEntryIdErBillNoMap);
	}

	/**
	 * 根据反写数据更新数据
	 * 
	 * @param purReceiptIdErBillNoMap kv:收货行id-对公报销单billno
	 */
	public void writeBackPurInvByPoentryIdErBillNoMap(Map<String, String> purReceiptIdErBillNoMap) {
		log.info("\u53cd\u5199\u6570\u636epurReceiptIdErBillNoMap\uff1a" + purReceiptIdErBillNoMap);
		if (purReceiptIdErBillNoMap.isEmpty()) {
			return;
		}
		String selectFields = "entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno,entryentity1.srcentryid1";
		// Only invoices with cfmstatus B whose entries come from the given receipt entries are
		// loaded.
		DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
				new QFilter[] { new QFilter("cfmstatus", "=", "B").and("entryentity1.srcentryid1", "in", purReceiptIdErBillNoMap.keySet()) }, null);
		if (purInvoiceDyns.length > 0) {
			for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
				DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
				for (DynamicObject entry : entryCol) {
					// Only entries of the given receipt lines get the flags and their bill number.
					if (!purReceiptIdErBillNoMap.containsKey(entry.getString("srcentryid1"))) {
						continue;
					}
					// Marks the entry as paid through a bill, with type 2, which
					// writeBackPurInvAfterDelErPublicReimburse later uses to find and clear it.
					entry.set("isentrypay", "1");
					entry.set("entrypaytype", "2");
					entry.set("entrypaybillno", purReceiptIdErBillNoMap.get(entry.getString("srcentryid1")));
				}
			}
			// All loaded invoices are saved together, including entries left unchanged.
			SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
		}

	}
}
