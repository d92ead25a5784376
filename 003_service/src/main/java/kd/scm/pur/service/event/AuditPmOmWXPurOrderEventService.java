/*
 * Reads the bills named by an entity event, groups one flat field map per returned row under that
 * row's sourceid, and sends the grouping to the createPurXOrder service of PurXOrderOmService. The
 * fields come from buildQueryProperties. These are the header and materialentry properties of
 * pur_xorder that ChangeModelHelper reports as changeable, each translated through
 * buildOmToPurFiledMap, with entry fields prefixed by billentry. After them come fixed fields for
 * ids, reason, status, source and operator. An empty query result, or any "fail" value in the
 * response, throws KDBizException.
 */
package kd.scm.pur.service.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scm.pur.business.changemodel.helper.ChangeMicroservicesHelp;
import kd.scm.pur.service.entity.QueryPropertiesDTO;

public class AuditPmOmWXPurOrderEventService implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent e) {
		EntityEvent entityEvent = null;
		if (e instanceof EntityEvent) {
			entityEvent = (EntityEvent) e;
		}
		if (entityEvent == null){
			return e.getEventId();
		}
		String omXEntityNumber = entityEvent.getEntityNumber();
		List<String> ids = entityEvent.getBusinesskeys();
		// An event without business keys returns before any query is made.
		if (ids == null || ids.isEmpty()){
			return e.getEventId();
		}
		Map<Long, List<Map<String, Object>>> omXOrder = processOrders(omXEntityNumber, ids);
		// Throwing here stops the event when none of the keyed bills returned a row.
		if (omXOrder.isEmpty()){
			throw new KDBizException("The selected process outsourcing change order is empty.");
		}
		Map<String,String> res = (Map<String,String>)DispatchServiceHelper.invokeBizService("scm", "pur",
				"PurXOrderOmService", "createPurXOrder", new Object[] {omXOrder});
		// Any non-null "fail" value becomes the exception message.
		if (res.get("fail") != null){
			throw new KDBizException(res.get("fail"));
		}
		return e.getEventId();
	}


	public Map<Long, List<Map<String, Object>>> processOrders(String omXEntityNumber, List<String> ids) {
		QueryPropertiesDTO queryProperties = buildQueryProperties();
		String selectProperties = queryProperties.getSelectProperties();
		// Each key must be numeric, or parseLong throws.
		Object[] longIds = ids.stream().map(Long::parseLong).toArray();
		DynamicObjectCollection omXOrderEntryLines = QueryServiceHelper.query(omXEntityNumber, selectProperties,
				new QFilter[] { new QFilter("id", "in", longIds) });
		Map<Long, List<Map<String, Object>>> omOrders = new HashMap<>(16);
		if (omXOrderEntryLines == null || omXOrderEntryLines.isEmpty()){
			return omOrders;
		}
		for (DynamicObject entryLine : omXOrderEntryLines) {
			// 获取源头单据主键
			Long srcBillId = entryLine.getLong("sourceid");
			// computeIfAbsent groups the rows by sourceid. For example, rows with sourceid 10, 10
			// and 11 give key 10 a list of two maps and key 11 a list of one map.
			List<Map<String, Object>> orderDetails = omOrders.computeIfAbsent(srcBillId, k -> new ArrayList<>());
			List<String> fields = queryProperties.getFields();
			// The map keys are the same strings used in the select, so dotted names such as
			// billentry.id are kept as they are.
			Map<String, Object> line = new HashMap<>(fields.size());
			for (String field : fields) {
				line.put(field, entryLine.get(field));
			}
			orderDetails.add(line);
		}
		return omOrders;
	}

	/**
	 * Builds the select string and the field list together, in the same order, so that
	 * processOrders can read each row by the names it selected.
	 */
	private QueryPropertiesDTO buildQueryProperties() {
		QueryPropertiesDTO queryPropertiesDTO = new QueryPropertiesDTO();
		StringBuilder selectProperties = new StringBuilder();
		List<String> fields = new ArrayList<>();

		// 目标单与源单可改字段映射map
		Map<String, String> botpMap = ChangeMicroservicesHelp.buildOmToPurFiledMap();

		// 获取可改字段
		DynamicObjectType purXOrderType = BusinessDataServiceHelper.newDynamicObject("pur_xorder").getDynamicObjectType();
		String[] changeProperties = ChangeModelHelper.getEnableProperty(purXOrderType);
		for (String field : changeProperties) {
			String omXField = botpMap.get(field);
			// A changeable property with no mapped field is left out of the query.
			if (StringUtils.isBlank(omXField)){
				continue;
			}
			appendFieldAndAddToList(selectProperties, fields, omXField);
		}

		String entryName = "billentry";
		// Changeable properties of the materialentry entry on pur_xorder are read from the
		// billentry entry on the queried bill.
		String[] changeEntryProperties = ChangeModelHelper.getEnableProperty(purXOrderType, "materialentry");
		for (String entryField : changeEntryProperties) {
			String omXField = botpMap.get(entryField);
			if (StringUtils.isBlank(omXField)){
				continue;
			}
			appendFieldAndAddToList(selectProperties, fields, entryName + "." + omXField);
		}

		// 添加主表id、原因、状态、源单id、操作人到返回字段
		appendFieldAndAddToList(selectProperties, fields, "id");
		appendFieldAndAddToList(selectProperties, fields, "reason");
		appendFieldAndAddToList(selectProperties, fields, "confirmstatus");
		appendFieldAndAddToList(selectProperties, fields, "sourceid");
		appendFieldAndAddToList(selectProperties, fields, "operator");

		// 添加分录主键、源头分录到返回字段
		appendFieldAndAddToList(selectProperties, fields, entryName + ".id");
		// The last field is appended without a trailing comma, so the select string ends cleanly.
		// Because the fixed fields always come last, this call always closes the list.
		appendFieldAndAddToListEnd(selectProperties, fields, entryName + ".sourceentryid");

		queryPropertiesDTO.setSelectProperties(selectProperties.toString());
		queryPropertiesDTO.setFields(fields);
		return queryPropertiesDTO;
	}

	private void appendFieldAndAddToList(StringBuilder selectProperties, List<String> fields, String field) {
		selectProperties.append(field).append(",");
		fields.add(field);
	}

	private void appendFieldAndAddToListEnd(StringBuilder selectProperties, List<String> fields, String field) {
		selectProperties.append(field);
		fields.add(field);
	}

}
