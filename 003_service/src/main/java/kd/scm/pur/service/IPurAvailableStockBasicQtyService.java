/*
 * Declares queries of available stock in basic units for order entries and sales-out entries, and
 * lookups of which fields and operations of an entity take part in availability checks. It holds
 * only abstract signatures. Results are keyed by entry id as a string or a long, and the custom
 * parameter map is passed through to the implementation.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 按基本单位-获取可用库存 服务接口
 */
public interface IPurAvailableStockBasicQtyService {

    Map<String, String> queryOrderStockBasicQty(Collection<String> erpOrderEntryIdsParam, Map<String, String> customParamsMap);

    Map<String, String> querySalOutStockBasicQty(Collection<String> salOutStockEntryIdsParam, Map<String, String> customParamsMap);

    Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap);

    Map<String, BigDecimal> getCoreEntityAvailableBasicQty(Map<String, BigDecimal> coreEntryIdBasicQtyMap, Map<String, String> customParamMap);

    Collection<String> getTargetWriteProperty(String targetEntity);

    Map<String, String> getValidatorAvailableOperate(String entityNumber);

    Collection<String> getAvailableQtyField(String entityNumber);

    Map<Long, Map<String, BigDecimal>> getAvailableMatchBasicQty(Collection<Long> checkEntryIds, Map<String, String> customParamMap);

    Map<String, BigDecimal> getAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap);
}
