/*
 * Fills the header control criterion of each converted purchase claim from the line types of the
 * purchase orders that its material rows reference. A first pass collects the distinct non-blank
 * order numbers from all claims. One query then reads those orders and keeps one criterion per
 * order number. A second pass looks up each claim's order numbers in that map and sets the first
 * non-blank hit on the claim header. Claims with no match keep whatever the conversion produced.
 */
package kd.scm.pur.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 采购索赔单-根据采购订单行类型带出控制准则
 */
public class PurClaimControlcriterionCalConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("pur_claim");
        // Order numbers from all claims are pooled so that the orders are read with a single query
        // instead of one query per claim.
        Set<String> allPobillnos = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection dyns = dataEntity.getDynamicObjectCollection("materialentry");
            if (dyns.isEmpty()) {
                continue;
            }
            Set<String> pobillnos = dyns.stream()
                    .filter(dyn -> !StringUtils.isBlank(dyn.getString("pobillno")))
                    .map(dyn -> dyn.getString("pobillno"))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(pobillnos)) {
                continue;
            }
            allPobillnos.addAll(pobillnos);
        }
        if (CollectionUtils.isEmpty(allPobillnos)) {
            return;
        }
        // The query returns one row per order material entry, so an order with several lines
        // appears several times under the same billno.
        DynamicObjectCollection querys = QueryServiceHelper.query("pur_order", "id,billno,materialentry.linetype.controlcriterion as controlcriterion",
                new QFilter[]{new QFilter("billno", "in", allPobillnos)});
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject order : querys) {
            String billno = order.getString("billno");
            String controlcriterion = order.getString("controlcriterion");
            // 分录下的控制准则可能为空
            if (StringUtils.isEmpty(controlcriterion)) {
                continue;
            }
            // 以采购订单单据编号为key，行类型控制准则为value
            map.put(billno, controlcriterion);
        }
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection dyns = dataEntity.getDynamicObjectCollection("materialentry");
            if (dyns.isEmpty()) {
                continue;
            }
            Set<String> pobillnos = dyns.stream()
                    .filter(dyn -> !StringUtils.isBlank(dyn.getString("pobillno")))
                    .map(dyn -> dyn.getString("pobillno"))
                    .collect(Collectors.toSet());
            // The set has no defined iteration order, so when a claim references several orders
            // with different criteria, which one is applied is not fixed.
            for(String pobillno:pobillnos){
                String controlcriterion =map.get(pobillno);
                if(!StringUtils.isBlank(controlcriterion)){
                    dataEntity.set("controlcriterion",controlcriterion);
                    break;
                }
            }
        }
    }
}
