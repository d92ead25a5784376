/*
 * Upgrade step that resets each purchase reconciliation bill's header tax total, fsumtax in
 * T_PUR_CHECK, to the sum of ftax over its T_PUR_CHECKENTRY2 rows. beforeExecuteSqlWithResult
 * wraps upgrade, which reads all bill ids and pages them 200 at a time. For each page,
 * sumTaxByBill totals the joined entry taxes per bill and updateData writes them back in one
 * batch. Progress text builds up in a shared StringBuilder that becomes the result log or the
 * error info.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 采购协同对账单单头税额合计取分录税额合计
 * 
 *
 */
public class PurSumTaxUpgradePlugin implements IUpgradeService {

	private static Log logger = LogFactory.getLog(PurSumTaxUpgradePlugin.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String pVersion, String pIterationid, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The result is marked at warning level whether or not the upgrade succeeds.
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog(ResManager.loadKDString("开始执行采购协同对账单单头税额合计取分录税额求和旧数据升级。", 
					"PurSumTaxUpgradePlugin_1",
					"scm-pur-opplugin", 
					new Object[0]));
			boolean upgradeResult = this.upgrade(pProcessInfo, dbKey);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			// The log is replaced with the accumulated progress text plus the completion message.
			result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", 
					"PurSumTaxUpgradePlugin_2",
					"scm-pur-opplugin",
					new Object[0])).toString());
		} catch (Exception e) {
			// Any failure is logged and rethrown as KDBizException carrying the progress text and
			// the exception message, so no result is returned in that case.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("旧数据升级执行异常。", 
					"PurSumTaxUpgradePlugin_3",
					"scm-pur-opplugin",
					new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(result.getErrorInfo());
		}
		return result;
	}

	private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
		int pageSize = 200;
		DBRoute dbRoute = new DBRoute("pur");
		// 获取对账单ID集合
		String sqlAll = "select fid from T_PUR_CHECK order by fid";
		try (DataSet idDataSet = DB.queryDataSet("PurSumTaxUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
			List<Object> idList = new ArrayList<>();
			idDataSet.forEach(row -> {
				idList.add(row.getLong("fid"));
			});
			pProcessInfo.append(ResManager.loadKDString("获取总数据量。", 
					"PurSumTaxUpgradePlugin_4", 
					"scm-pur-opplugin", 
					new Object[0])).append(idList.size()).append("\n");
			int count = idList.size();
			// Ceiling division: 450 ids give 450/200 = 2 with remainder 50, so 3 pages, the last
			// covering indexes 400 to 449.
			int totalPages = count / pageSize;
			if (count % pageSize != 0) {
				totalPages++;
			}

			String sql = "";	
			for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
				List<Object> subIdList;
				// The last page ends at the list size instead of past it, which keeps subList in
				// range.
				if ((pageIndex + 1) * pageSize > idList.size()) {
					subIdList = idList.subList(pageIndex * pageSize, idList.size());
				} else {
					subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
				}

				if (subIdList.isEmpty()) {
					continue;
				}
				// The ids are longs read from the database and are joined straight into the IN
				// clause. Ordering by fid keeps each bill's entry rows adjacent, which
				// sumTaxByBill relies on.
				String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
				sql = "select a.fid,a.fsumtax,b.fentryid,b.ftax from T_PUR_CHECK a "
						+ " inner join T_PUR_CHECKENTRY2 b on a.fid = b.fid"
						+ " where a.fid in (" + ids + ") "
						+ " order by a.fid";
				Map<Long, BigDecimal> sqlParms = this.sumTaxByBill(dbRoute, sql);
				dbRoute = new DBRoute(dbKey);
				// Each parameter row is {sum, id} to match the update's placeholder order: fsumtax
				// first, then fid.
				List<Object[]> parms = new ArrayList<>(sqlParms.size());
				for (Map.Entry<Long, BigDecimal> entry : sqlParms.entrySet()) {
					Object[] parm = new Object[2];
					parm[0] = entry.getValue();
					parm[1] = entry.getKey();
					parms.add(parm);
				}
				// An empty page result returns at once, which ends the loop before any later
				// pages.
				if (parms.isEmpty()) { return true; }
				this.updateData(dbRoute, parms);
			}
			return true;
		}
	}

	/**
	 * Walks rows in fid order, adding each non-null ftax to a running total and storing that total
	 * when fid changes. For example, rows (1,10),(1,5),(2,3) give {1:15, 2:3}.
	 */
	private Map<Long, BigDecimal> sumTaxByBill(DBRoute dbRoute, String sql) {
		Map<Long, BigDecimal> sqlParms = new HashMap<>();
		long billId = 0;
		BigDecimal sumTax = BigDecimal.ZERO;
		try (DataSet dataSet = DB.queryDataSet("PurSumTaxUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				if (iterator.hasNext()) {
					Row row = iterator.next();
					billId = row.getLong("fid");
					if (billId == row.getLong("fid")) {
						BigDecimal tax = row.getBigDecimal("ftax");
						if (tax != null) {
							sumTax = sumTax.add(tax);
						}
					} else {
						// 新的单据内部key
						sqlParms.put(billId, sumTax);
						billId = row.getLong("fid");
						sumTax = row.getBigDecimal("ftax");
					}

					if (iterator.hasNext()) {
						do {
							row = iterator.next();
							if (billId == row.getLong("fid")) {
								BigDecimal tax = row.getBigDecimal("ftax");
								if (tax != null) {
									sumTax = sumTax.add(tax);
								}
							} else {
								// 新的单据内部key
								sqlParms.put(billId, sumTax);
								billId = row.getLong("fid");
								// A null tax on the first row of a new bill starts its total at
								// zero.
								sumTax = row.getBigDecimal("ftax") == null ? BigDecimal.ZERO : row.getBigDecimal("ftax");
							}
						} while (iterator.hasNext());
					}
				}
				// Stores the last bill's total; when there are no rows at all, this puts key 0
				// with zero.
				sqlParms.put(billId, sumTax);
			}
		}
		return sqlParms;
	}

	private void updateData(DBRoute dbRoute, List<Object[]> parms) {
		// The update runs as one batch per page on the route passed in.
		String sqlUpdate = "update T_PUR_CHECK set fsumtax = ? where fid = ?";
		DB.executeBatch(dbRoute, sqlUpdate, parms);
	}
}
