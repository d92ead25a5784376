/*
 * Recalculates quantities and amounts on each converted receipt return notice from quantities
 * passed in through the operation's variables. For each material entry whose source entry id has a
 * matching qty_ variable, it sets the quantities, the net, tax and tax-included amounts, and their
 * local-currency counterparts. Entries without such a variable keep their converted values.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.ExchangeHelper;

/**
 *  采购入库单转换退货通知单 更新金额和数量
 */
public class PurReceipt2ReturnOp extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
    	ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
    	ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey("pur_receipt_return");
    	
    	OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
    	// Variables are keyed as qty_ followed by the source entry id, so they have to be placed
    	// in the option before this conversion runs.
    	Map<String,String> paramMap = operation.getVariables();
    	for(ExtendedDataEntity extendedDataEntity:extendedDataEntities) {
    		// The exchange rate below is fetched once per bill, from its local currency, bill
    		// currency and org, and is applied to every entry of that bill.
    		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    			//获取汇率
    			BigDecimal exChangeRate = ExchangeHelper.getExChangeRateByOrg(dataEntity.getLong("loccurr.id"), dataEntity.getLong("curr.id"), dataEntity.getLong("org.id"));
    		DynamicObjectCollection  entryCol = dataEntity.getDynamicObjectCollection("materialentry");    
			for(DynamicObject entry : entryCol) {
				String srcEntryId = entry.getString("srcentryid");
				//通过srcentryId获取实退数量
				String qtyStr = paramMap.get("qty_"+srcEntryId);
				if (StringUtils.isNotEmpty(qtyStr)) {
					//将获取到的数量变成正的
					 BigDecimal qty = new BigDecimal(qtyStr).abs();
	
					// 根据实退数量计算出数量和基本数量，未匹配数量为负数
			        entry.set("qty", qty);
					entry.set("basicqty", qty);		        
			        // Unmatched quantities are stored as negatives: a returned quantity of 5 gives
			        // unmatchqty -5 and unmatchbaseqty -5.
			        entry.set("unmatchqty",BigDecimal.ZERO.subtract(qty));
		            entry.set("unmatchbaseqty",BigDecimal.ZERO.subtract(qty));
			        //先得到单价，然后得到金额，金额等于 单价*数量
			        BigDecimal price = entry.getBigDecimal("price");
			        BigDecimal amount = price.multiply(qty);
			        entry.set("amount",amount);
		
			        //得到含税单价得到含税金额，含税金额等于 单价*数量
		
			        BigDecimal taxPrice=entry.getBigDecimal("taxprice");
			        entry.set("taxamount",taxPrice.multiply(qty));
			        //获取税率，然后计算金额
			        BigDecimal taxRate = entry.getBigDecimal("taxrateid.taxrate").divide(new BigDecimal("100"));
			        // The tax rate is stored as a percentage, so 13 becomes 0.13. With price 10
			        // and quantity 5, the amount is 50 and the tax is 6.5.
			        entry.set("tax",amount.multiply(taxRate));
					// 计算本位币
					//amount*x,amount本币,x汇率，金额和税额都根据单价算的，所以以单价为准。
					entry.set("locamount", amount.multiply(exChangeRate));
					// Local figures multiply the converted amounts by the bill's rate. For
					// example, at rate 7 an amount of 50 becomes 350 and a tax of 6.5 becomes
					// 45.5.
					entry.set("loctax",amount.multiply(taxRate).multiply(exChangeRate));
					entry.set("loctaxamount",taxPrice.multiply(qty).multiply(exChangeRate));
						        	
						
				}
			}
    	}
    	
    }
    	

}
