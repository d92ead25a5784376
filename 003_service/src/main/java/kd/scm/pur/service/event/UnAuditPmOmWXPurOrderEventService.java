/*
 * Reads the sourceid of each bill named by an entity event, and asks queryMaxVersionPurXOrder for
 * the pur_xorder ids that match those source ids. It then runs delete on those ids; if the delete
 * fails, it throws KDBizException with the result's message.
 */
package kd.scm.pur.service.event;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pur.business.changemodel.helper.ChangeMicroservicesHelp;

public class UnAuditPmOmWXPurOrderEventService implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent e) {
		EntityEvent entityEvent = null;
		if (e instanceof EntityEvent) {
			entityEvent = (EntityEvent) e;
		}
		if (entityEvent == null) {
			return e.getEventId();
		}
		String omXEntityNumber = entityEvent.getEntityNumber();
		List<String> ids = entityEvent.getBusinesskeys();
		// An event without business keys returns before any query or delete runs.
		if (ids == null || ids.isEmpty()) {
			return e.getEventId();
		}
		Object[] longIds = ids.stream().map(Long::parseLong).toArray();
		DynamicObjectCollection omXOrderRows = QueryServiceHelper.query(omXEntityNumber, "sourceid",
				new QFilter[] { new QFilter("id", "in", longIds) });
		// Source ids are read as strings, which is the form the helper takes. Duplicates are kept
		// when several bills share a source.
		List<String> omIds = omXOrderRows.stream().map(row -> row.getString("sourceid"))
				.collect(Collectors.toList());

		Object[] maxVersionIds= ChangeMicroservicesHelp.queryMaxVersionPurXOrder(omIds);
		OperationResult result = OperationServiceHelper.executeOperate("delete", "pur_xorder", maxVersionIds,
				OperateOption.create());
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}

		return e.getEventId();
	}
}
