/*
 * Sets the company on each converted public reimbursement bill, working it out from the bill's org
 * through the organisation service helpers.
 */
package kd.scm.pur.opplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <p>
 * 采购入库单转公对公转费用报账单转换插件
 * </p>
 */
public class PurReceipt2ErPublicReimburseBillConvertPlugin extends AbstractConvertPlugIn {
	
	private static Log logger = LogFactory.getLog(PurReceipt2ErPublicReimburseBillConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("er_publicreimbursebill");
		for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			// The bill's org id is passed on as the department from which the company is resolved.
			long org = dynamicObject.getLong("org_id");
			Long companyId = initCompanyByDept(org);
			dynamicObject.set("company_id", companyId);
		}
		
	}
	
	/**
	 * 根据部门带出公司
	 */
	private static Long initCompanyByDept(Long deptId) {
		// Starting at 0 lets the later check treat a failed or empty conversion the same way.
		Long companyId = 0L;
		try {
		    // 单据生成选的组织
		    String fromOrgType = "01";
		    // 组织转换后的组织类型
		    String toOrgType = "01";
		    companyId = OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, deptId);
		} catch (Exception e) {
			logger.error("initCompanyByDept:" + e);
		}
		// Fallback: read the org's company directly. If that also finds nothing, the result is
		// null, and null is what gets written to company_id.
		if (companyId == null || companyId == 0) {
		    Map<String,Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
		    Long orgCompanyId = null;
		    if(company!=null){
		    	orgCompanyId =  (Long) company.get("id");
		    }
		    if (logger.isDebugEnabled()) {
				logger.debug("initCompanyByDept-companyId-1:{},deptId:{},-companyId-2:{}",companyId,deptId,orgCompanyId);
			}
		    companyId=orgCompanyId;
		}
		return companyId;
	}

}
