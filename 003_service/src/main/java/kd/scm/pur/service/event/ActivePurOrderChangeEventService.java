/*
 * Handles the entity event for active on pm_xpurorderbill and bizvalid on pm_xspurorderbill, and
 * ignores all other events. It polls up to three times, two seconds apart, for the pur_ordchange
 * bills tracked as targets of the event's bills, and runs agreeorderchange on those still in
 * cfmstatus A. Next, it maps each activated bill to a pur_order found through its pm_purorderbill
 * source, and passes that map to a remote pur service. A failure in the remote call throws
 * KDBizException. A failure in agreeorderchange is only logged. Every path that does not throw
 * returns the event id.
 */
package kd.scm.pur.service.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class ActivePurOrderChangeEventService implements IEventServicePlugin {
	private static final Log log = LogFactory.getLog(ActivePurOrderChangeEventService.class);

	@Override
	public Object handleEvent(KDBizEvent e) {
		if (e instanceof EntityEvent) {
			EntityEvent event = (EntityEvent) e;
			String entityNumber = event.getEntityNumber();
			String operation = event.getOperation();
			List<String> businesskeys = event.getBusinesskeys();
			// A missing entity number, a missing operation or no business keys ends handling
			// early, and nothing is loaded.
			if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(operation) || businesskeys == null
					|| businesskeys.size() == 0) {
				log.info("事件订阅的参数为空");
				return e.getEventId();
			}
			// 仅处理 pm_xpurorderbill 的 active 操作和 pm_xspurorderbill 的 bizvalid 操作
			if (!(("pm_xpurorderbill".equals(entityNumber) && "active".equals(operation)
					|| "pm_xspurorderbill".equals(entityNumber) && "bizvalid".equals(operation)))) {
				return e.getEventId();
			}
			// Each key must be numeric, or Long.parseLong throws NumberFormatException before any
			// query runs.
			List<Long> ids = businesskeys.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
			if (ids == null) {
				log.info("事件订阅的参数为空");
				return e.getEventId();
			}
			HashSet<Long> purOrdChangesSet = null;
			// The counter starts at 1, and getAndIncrement compares before it adds, so the loop
			// passes for the values 1, 2 and 3 only: at most three lookups.
			AtomicInteger atomicInteger = new AtomicInteger(1);
			// 默认轮询次数
			int maxRetry = 3;
			// 默认轮询间隔时间长度2秒
			long sleepMillis = 2000L;
			StringBuilder exceptionMessage = new StringBuilder();

			// Polling stops early once the tracked set is the same size as the id list. For
			// example, with two ids and two change bills found on the first pass, one pass runs.
			// If only one is found even on the third pass, the loop ends with that partial set.
			while (atomicInteger.getAndIncrement() <= maxRetry
					&& (purOrdChangesSet == null || purOrdChangesSet.size() != ids.size())) {
				// The sleep below follows every lookup, the last one too, so the worst case adds
				// about six seconds.
				Map<String, HashSet<Long>> findTargetPurOrdChanges = BFTrackerServiceHelper.findTargetBills(entityNumber, ids.toArray(new Long[] {}));
				// A null tracker map leaves the set null, and this null carries into the filter
				// below if no pass finds any targets.
				purOrdChangesSet = findTargetPurOrdChanges == null ? null : findTargetPurOrdChanges.get("pur_ordchange");

				if (log.isDebugEnabled()) {
					log.debug("@@@ActivePurOrderChangeEventService，第几次重试：" + atomicInteger.get());
				}

				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException ex) {
					// An interrupt is recorded here and logged after the loop; the thread keeps its
					// interrupt status, so the later sleeps end at once.
					exceptionMessage.append(ex.getMessage());
					Thread.currentThread().interrupt();
				}
			}

			if (log.isWarnEnabled()) {
				log.warn("exceptionMessage:{}", exceptionMessage);
			}
			// The filter takes only the change bills from the last poll that are still in
			// cfmstatus A.
			QFilter qFilter = new QFilter("id", "in", purOrdChangesSet);
			qFilter.and("cfmstatus", "=", "A");

			// Only id is loaded, because the rows serve just to collect the ids for the operation.
			DynamicObject[] scpOrdChangeDynArray = BusinessDataServiceHelper.load("pur_ordchange",
					"id", new QFilter[] { qFilter });
			if (scpOrdChangeDynArray != null && scpOrdChangeDynArray.length > 0) {
				OperateOption option = OperateOption.create();
				// The option values are passed as strings.
				option.setVariableValue("isStrict", "false");
				option.setVariableValue("ishasright", String.valueOf(true));
				List<Long> idList = new ArrayList<>(scpOrdChangeDynArray.length);
				for (DynamicObject dynamicObject : scpOrdChangeDynArray) {
					idList.add(dynamicObject.getLong("id"));
				}
				// The ids read from pur_ordchange are used unchanged as the ids of scp_ordchange
				// bills.
				OperationResult confirmResult = OperationServiceHelper
						.executeOperate("agreeorderchange", "scp_ordchange", idList.toArray(),
								option);
				// A failed confirmation is logged only, and the pur_order step below still runs.
				if (!confirmResult.isSuccess()) {
					String errorInfoDetails = ExceptionUtil
							.getErrorInfoDetails(confirmResult.getAllErrorOrValidateInfo());
					log.info("@@@ActivePurOrderChangeEventService:purOrdChange failed to confirm,reason:"
							+ errorInfoDetails);
				}
 
			}

			//执行采购订单转生成采购订单变更生单操作-start
			Map<Long, DynamicObject> param = new HashMap<>();
			// The event's bills are loaded in full, using the type of a new empty object of the
			// same entity.
			DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(),
					BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType());
			for (DynamicObject bill : bills) {
				//激活状态
				if ("B".equals(bill.getString("confirmstatus"))) {
					long sourceId = bill.getLong("sourceid");
					// A sourceid of 0 means the bill has no source, so it is skipped.
					if (0L != sourceId) {
						Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills("pm_purorderbill", new Long[]{sourceId});
						HashSet<Long> purOrderIds= findTargetBills==null?null:findTargetBills.get("pur_order");
						if (null != purOrderIds && purOrderIds.size() > 0) {
							List<Long> orderIDs = new ArrayList<>(purOrderIds);
							// Only the first id that the set yields is used. If two bills lead to
							// the same pur_order id, the later bill replaces the earlier one in
							// the map.
							param.put(orderIDs.get(0), bill);
						}

					}
				}
			}
			if (param != null && param.size() > 0) {
				log.info("调用接口 IBillGenericService.purOrderBillActiveToPurOrderOp 参数 --> " + param);
				Map<String, Object> result = new HashMap<>();
				// If the call throws, it is logged and thrown again as a KDBizException, as a
				// returned result with success false is. The result must hold a boolean under
				// "success", or the unboxing cast fails.
				try {
					result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
							"IBillGenericService", "purOrderBillActiveToPurOrderOp", new Object[] { param });
				} catch (Exception excep) {
					log.info(excep.getMessage());
					log.info("调用协同微服务IBillGenericService.purOrderBillActiveToPurOrderOp异常");
					throw new KDBizException(excep.getMessage());
				}
				log.info("调用接口 IBillGenericService.purOrderBillActiveToPurOrderOp 结果 --> " + result);
				// A null result is treated as success, and no exception is thrown.
				if (result != null) {
					boolean success = (boolean) result.get("success");
					if (!success) {
						log.info("调用协同微服务IBillGenericService.purOrderBillActiveToPurOrderOp返回结果失败："+result);
						throw new KDBizException((String)result.get("message"));
					}
				}
			}
			//执行采购订单转生成采购订单变更生单操作-end
		} else {
			// An event that is not an EntityEvent is only logged, and its id is returned.
			log.info("事件订阅绑定的事件定义不是操作事件");
			return e.getEventId();
		}

		return e.getEventId();
	}
}
