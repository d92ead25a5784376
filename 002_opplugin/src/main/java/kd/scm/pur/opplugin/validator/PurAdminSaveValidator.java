/*
 * Validates supplier-user saves. It runs the base class's required-field checks first, then looks
 * up each entity's username as a userid in pur_admin. A match adds a "supplier user already
 * exists" error to that entity.
 */
package kd.scm.pur.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.ORMUtil;

public class PurAdminSaveValidator extends BaseValidator {
	/**
	 * Fills BaseValidator's required fields (key to localized label), which its validate() checks.
	 */
	public PurAdminSaveValidator() {
		notNullEnterprisePropMap.put("number", ResManager.loadKDString("编码", "PurAdminSaveValidator_0", "scm-pur-opplugin", new Object[0]));
		notNullEnterprisePropMap.put("impleclass", ResManager.loadKDString("实现类名", "PurAdminSaveValidator_1", "scm-pur-opplugin", new Object[0]));
	    notNullEnterprisePropMap.put("name", ResManager.loadKDString("名称", "PurAdminSaveValidator_2", "scm-pur-opplugin", new Object[0]));
	}
	
	@Override
	public void validate() {
		super.validate();
		
		//供应商用户校验userid是否已存在
		StringBuilder errorMsg;
		// Each entity is checked on its own, with a fresh message buffer, so one entity's
		// duplicate never marks another entity.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			errorMsg = new StringBuilder();
			Object username = dataEntity.getValue("username");
			String tableName = "pur_admin";
			boolean isNameExist = false;
			String propName = "userid";
			String propValue = username.toString();
			// Asks ORMUtil whether pur_admin already holds this username in its userid column;
			// true means the save is rejected.
			isNameExist = ORMUtil.isExist(tableName, propName, propValue);
			
			if (isNameExist) {
				errorMsg.append(ResManager.loadKDString("供应商用户已经存在。", "PurAdminSaveValidator_3", "scm-pur-opplugin", new Object[0])).append("\n\r");
			}
			
			// An error is added only when some check appended text, so entities that pass get no
			// message.
			if (errorMsg.length() > 0) {
				addErrorMessage(dataEntity, errorMsg.toString());
			}
		}
		
	}
}
