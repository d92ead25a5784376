/*
 * Looks up available and writable quantities in base units for purchase order, sales outbound and
 * check entries. Each lookup method first rejects a null or empty input with a localized
 * RuntimeException, then delegates to PurAvailableStockBasicQtyHelper or
 * PurAvailableCheckBasicQtyHelper and logs its input and result as JSON at info level. The two
 * query methods turn the helper's BigDecimal results into plain strings and answer "0" for every
 * requested id the helper did not return. Two methods add keys to the caller's customParamMap
 * before delegating, so that map must be non-null and modifiable.
 */
package kd.scm.pur.service.bill;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.PurAvailableCheckBasicQtyHelper;
import kd.scm.pur.business.PurAvailableStockBasicQtyHelper;
import kd.scm.pur.service.IPurAvailableStockBasicQtyService;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * 按基本单位-获取可用库存
 *
 */
public final class PurAvailableStockBasicQtyService implements IPurAvailableStockBasicQtyService {
    /**
     * All methods log under the same queryEASMaxOrderStockBasicQty tag, so log lines are told
     * apart by the key that follows it.
     */
    private static final Log log = LogFactory.getLog(PurAvailableStockBasicQtyService.class);

    /**
     * 查询ERP采购订单最大入库可用库存
     *
     * @param erpOrderEntryIdsParam 采购订单分录id
     * @param customParamsMap       自定义参数
     * @return key:采购订单分录id,value:最大入库可用库存
     */

    @Override
    public Map<String, String> queryOrderStockBasicQty(Collection<String> erpOrderEntryIdsParam, Map<String, String> customParamsMap) {
        // Keys are the caller's entry id strings and values are plain decimal strings.
        Map<String, String> orderQtyMap = new HashMap<>(1024);

        // Validation happens before any lookup, so the helper is never asked about an empty id
        // set.
        if (erpOrderEntryIdsParam == null || erpOrderEntryIdsParam.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:erpOrderEntryIdsParam不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_0", "scm-pur-mservice"));
        }
        // Holds "0", the answer for ids that have no stock result.
        String zeroString = BigDecimal.ZERO.toPlainString();
        Map<String, BigDecimal> maxOrderStockBasicQtyMap = PurAvailableStockBasicQtyHelper.queryMaxOrderStockBasicQty(erpOrderEntryIdsParam, customParamsMap);
        // When the helper finds nothing, every requested id, duplicates included, maps to "0".
        if (maxOrderStockBasicQtyMap.isEmpty()) {
            erpOrderEntryIdsParam.forEach(row -> orderQtyMap.put(row, zeroString));
        } else {
            for (Map.Entry<String, BigDecimal> entry : maxOrderStockBasicQtyMap.entrySet()) {
                // toPlainString avoids exponent notation, so a value such as 1E+3 is returned as
                // "1000".
                orderQtyMap.put(entry.getKey(), entry.getValue().toPlainString());
            }
            Collection<String> maxOrderStockKeys = maxOrderStockBasicQtyMap.keySet();
            // Zero-filling runs only when the helper returned fewer keys than were requested.
            // Example: a request for a, b and c with a helper result of only a→5 yields a="5",
            // b="0", c="0".
            if (maxOrderStockKeys.size() < erpOrderEntryIdsParam.size()) {
                //查询出可用库存条目可能少于实际请求条目，将不在查询的结果赋值为0
                erpOrderEntryIdsParam.forEach(row -> {
                    if (!maxOrderStockKeys.contains(row)) {
                        orderQtyMap.put(row, zeroString);
                    }
                });
            }
        }
        // The guard skips the JSON serialization entirely when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderQtyMap:{}", SerializationUtils.toJsonString(orderQtyMap));
        }
        return orderQtyMap;
    }


    /**
     * 查询ERP销售出库单分录的基本数量
     *
     * @param salOutStockEntryIdsParam 销售出库单分录id
     * @param customParamsMap          自定义参数
     * @return key:销售出库单分录id,value:基本数量
     */
    @Override
    public Map<String, String> querySalOutStockBasicQty(Collection<String> salOutStockEntryIdsParam, Map<String, String> customParamsMap) {
        Map<String, String> salOutStockBasicQtyMap = new HashMap<>(1024);

        if (salOutStockEntryIdsParam == null || salOutStockEntryIdsParam.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:salOutStockEntryIdsParam不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_3", "scm-pur-mservice"));
        }
        // The ids are parsed to Long for the helper; the HashSet collapses duplicate ids.
        Collection<Long> salOutEntryIds = new HashSet<>(1024);
        salOutStockEntryIdsParam.forEach(row -> {
            // Null and blank ids are skipped rather than parsed; any other text that is not a
            // valid long makes Long.parseLong throw NumberFormatException.
            if (row != null && !row.trim().isEmpty()) {
                salOutEntryIds.add(Long.parseLong(row));
            }
        });
        Map<Long, BigDecimal> queriedBasicQtyMap = PurAvailableStockBasicQtyHelper.querySalOutStockBasicQty(salOutEntryIds, customParamsMap);
        String zeroString = BigDecimal.ZERO.toPlainString();
        if (queriedBasicQtyMap.isEmpty()) {
            // With no results, the keys are the raw input strings, blank ones included, each
            // mapped to "0".
            salOutStockEntryIdsParam.forEach(row -> salOutStockBasicQtyMap.put(row, zeroString));
        } else {
            for (Map.Entry<Long, BigDecimal> entry : queriedBasicQtyMap.entrySet()) {
                // Here the keys come from Long.toString, so an id sent as "007" comes back under
                // "7".
                salOutStockBasicQtyMap.put(entry.getKey().toString(), entry.getValue().toPlainString());
            }
            Collection<Long> queriedEntryIds = queriedBasicQtyMap.keySet();
            // The comparison uses the parsed, deduplicated id set, so blank and duplicate inputs
            // do not trigger zero-filling.
            if (queriedEntryIds.size() < salOutEntryIds.size()) {
                //查询出可用库存条目可能少于实际请求条目，将不在查询的结果赋值为0
                salOutEntryIds.forEach(row -> {
                    if (!queriedEntryIds.contains(row)) {
                        salOutStockBasicQtyMap.put(row.toString(), zeroString);
                    }
                });
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderQtyMap:{}", SerializationUtils.toJsonString(salOutStockBasicQtyMap));
        }
        return salOutStockBasicQtyMap;
    }


    @Override
    public Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_1", "scm-pur-mservice"));
        }
        // This logs customParamMap before the two keys below are added to it.
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderEntryIds:{},customParamMap:{}", SerializationUtils.toJsonString(orderEntryIds), SerializationUtils.toJsonString(customParamMap));
        }

        // The value property depends on the target bill type in tgtbilltype, and the helper reads
        // both keys from the same map. Because they are written into the caller's map, they stay
        // visible to the caller after the call returns.
        customParamMap.put("valueproperty", OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(customParamMap.get("tgtbilltype")));
        customParamMap.put("getvaluescene", "function");
        // The result maps each order entry id to a map of named base-unit quantities.
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }

        return orderAvailableDataMap;
    }

    @Override
    public Map<String, BigDecimal> getCoreEntityAvailableBasicQty(Map<String, BigDecimal> coreEntryIdBasicQtyMap, Map<String, String> customParamMap) {
        // Each key is a core entry id and each value is the base quantity checked against it.
        if (coreEntryIdBasicQtyMap == null || coreEntryIdBasicQtyMap.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:coreEntryIdBasicQtyMap不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_2", "scm-pur-mservice"));
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#coreEntryIds:{},customParamMap:{}",
                    SerializationUtils.toJsonString(coreEntryIdBasicQtyMap), SerializationUtils.toJsonString(customParamMap));
        }
        // "validator" marks this call as a validation lookup, where getOrderStockBasicQty sets
        // "function". It overwrites any scene the caller set.
        customParamMap.put("getvaluescene", "validator");
        // The result maps core entry ids to base quantities, based on the quantities passed in.
        Map<String, BigDecimal> coreEntryBasicQty = PurAvailableStockBasicQtyHelper.assembleOrderVerifyBasicQty(coreEntryIdBasicQtyMap, customParamMap);

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#coreEntryBasicQty:{}", SerializationUtils.toJsonString(coreEntryBasicQty));
        }

        return coreEntryBasicQty;
    }

    @Override
    public Collection<String> getTargetWriteProperty(String targetEntity) {
        // The quantity kind is fixed to "basicqty", so this service works only with base-unit
        // properties.
        return PurAvailableStockBasicQtyHelper.getTargetWriteBasicProperty(targetEntity, "basicqty");
    }

    @Override
    public Map<String, String> getValidatorAvailableOperate(String entityNumber) {
        // Each operation collection is serialized to a JSON string, so the caller receives a map
        // of strings.
        Map<String, String> availableOperateMap = new HashMap<>(2);
        Map<String, Collection<String>> validatorAvailableOperateMap = PurAvailableStockBasicQtyHelper.getValidatorAvailableOperate(entityNumber);
        for (Map.Entry<String, Collection<String>> entry : validatorAvailableOperateMap.entrySet()) {
            availableOperateMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return availableOperateMap;
    }

    @Override
    public Collection<String> getAvailableQtyField(String entityNumber) {
        // The same fixed "basicqty" kind as getTargetWriteProperty.
        return PurAvailableStockBasicQtyHelper.getAvailableQtyField(entityNumber, "basicqty");
    }

    @Override
    public Map<Long, Map<String, BigDecimal>> getAvailableMatchBasicQty(Collection<Long> checkEntryIds, Map<String, String> customParamMap) {
        // Like the other lookups, an empty id set is rejected before any logging or query.
        if (checkEntryIds == null || checkEntryIds.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:checkEntryIds不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_4", "scm-pur-mservice"));
        }

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderEntryIds:{},customParamMap:{}", SerializationUtils.toJsonString(checkEntryIds), SerializationUtils.toJsonString(customParamMap));
        }
        // Matching uses the check helper, not the stock helper used by getOrderStockBasicQty.
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurAvailableCheckBasicQtyHelper.assembleMatchAvailableBasicQty(checkEntryIds, customParamMap);
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }

        return orderAvailableDataMap;
    }

    @Override
    public Map<String, BigDecimal> getAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
        // checkData maps a string key to a collection of entry ids, and the map must hold at least
        // one key.
        if (checkData == null || checkData.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:checkData不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_5", "scm-pur-mservice"));
        }

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderEntryIds:{},customParamMap:{}", SerializationUtils.toJsonString(checkData), SerializationUtils.toJsonString(customParamMap));
        }
        // The result is a single BigDecimal per key of checkData. Unlike getOrderStockBasicQty and
        // getCoreEntityAvailableBasicQty, this method adds nothing to customParamMap.
        Map<String, BigDecimal> orderAvailableDataMap = PurAvailableCheckBasicQtyHelper.assembleAvailableMatchQty(checkData, customParamMap);
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }

        return orderAvailableDataMap;
    }
}
