/*
 * Runs the "bizchange" operation for a purchase source bill once the operation transaction ends.
 * It calls the change model's before-change hook on each source bill and builds change bills
 * through PurChangeModelHelper. It marks the source bills as changing and saves both sets, then
 * runs the after-change hook on each change bill. On a bill's first change it also saves a zero-th
 * change bill and a matching change resume record. It ends by marking the operation successful and
 * putting the change model id and change bill entity id into the operation variables for later
 * steps.
 */
package kd.scm.pur.opplugin.changemodel;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.opplugin.SrcBillBizChangeOp;
import kd.scm.pur.business.changemodel.helper.PurChangeModelHelper;
import kd.scm.pur.common.util.CommonUtils;

public class PurSrcBillBizChangeOp extends SrcBillBizChangeOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 重写父类方法，不注册父类的校验器
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the "bizchange" operation key goes on; any other key, or an empty entity array,
        // returns before anything is read or saved.
        if (!"bizchange".equals(e.getOperationKey()) || CommonUtils.isNull(e.getDataEntities())) {
            return;
        }

        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (CommonUtils.isNull(dynamicObjects)) {
            return;
        }

        //业务变更模型插件：变更前处理
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(dynamicObjects[0].getDataEntityType().getName());
        // The change model is looked up once from the first entity's type name and reused for
        // every bill in the batch, so the before-change hook runs for each source bill before any
        // change bill exists.
        for (DynamicObject sourceDynamicObject : dynamicObjects) {
            ChangeModelHelper.excutePluginMethod(changeModel, "beforeSrcBillChange", sourceDynamicObject);
        }
        //生成变更单
        DynamicObject[] changeDynamicObjects = PurChangeModelHelper.generateXBill(dynamicObjects);
        // Stays empty when no change bills are generated; in that case nothing is saved and
        // neither the operation result nor the variables are set.
        String xBillEntityID = "";
        if (!CommonUtils.isNull(changeDynamicObjects)) {
            xBillEntityID = changeDynamicObjects[0].getDataEntityType().getName();

            //更新源单变更状态为变更中
            for (DynamicObject object : dynamicObjects) {
                // The status is set in memory here and is only persisted by the update call after
                // the change bills are saved.
                object.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
            }
            //保存变更单据
            SaveServiceHelper.save(changeDynamicObjects);
            //变更源单状态

            SaveServiceHelper.update(dynamicObjects);

            // The after-change hook runs on each generated change bill, while the resume handling
            // below runs only when a change model was found.
            for (DynamicObject changeDynamicObject : changeDynamicObjects) {
                //业务变更模型插件：变更后处理
                ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", changeDynamicObject);
                //处理变更履历
                if (changeModel != null) {
                    // A missing option defaults to "true"; any value other than "true", in any
                    // letter case, turns resume handling off.
                    String enableChangeResume = this.getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
                    if ("true".equalsIgnoreCase(enableChangeResume)) {
                        // Links the change bill back to its source bill, which is then reloaded
                        // through the cache using the first entity's type name.
                        long sourceBillId = (Long) changeDynamicObject.get("sourcebillid");
                        DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(sourceBillId, dynamicObjects[0].getDataEntityType().getName());
                        if (srcBill != null) {
                            QFilter srcBillFilter = new QFilter("srcbillid", "=", sourceBillId);
                            QFilter zeroChangeFilter = new QFilter("currentchangenumber", "=", 0);
                            // Checks whether a resume with change number 0 already exists for this
                            // source bill, so the zero-th record is written at most once per
                            // source bill.
                            boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume", new QFilter[]{srcBillFilter, zeroChangeFilter});
                            // The baseline is created only when none exists and the source bill is
                            // still at version "1", subversion "1".
                            if (!isExistsZero && "1".equals(srcBill.getString("version"))
                                    && "1".equals(srcBill.getString("subversion"))){
                                //首次变更时生成第0次变更单及其履历
                                CloneUtils cloneUtils = new CloneUtils(false, true);
                                // The new change bill is cloned to form the zero-th snapshot,
                                // which gets status "D" and the source bill number plus "_0", e.g.
                                // bill "PO001" gives "PO001_0".
                                DynamicObject zeroXBill = (DynamicObject) cloneUtils.clone(changeDynamicObject.getDataEntityType(), changeDynamicObject);
                                zeroXBill.set("changestatus", "D");
                                zeroXBill.set("changebillno", srcBill.getString("billno") + "_" + 0);
                                Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[]{zeroXBill});
                                // The resume is written only when the save returns a non-null
                                // first object, because its id, number and valid status are read
                                // from that saved copy.
                                if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null){
                                    DynamicObject zeroXBillDO = (DynamicObject)inDBZeroXBill[0];
                                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
                                    DynamicObject changeResumeDO = new DynamicObject(dataEntityType);
                                    changeResumeDO.set("xbillid", zeroXBillDO.getPkValue());
                                    changeResumeDO.set("xbillno", zeroXBillDO.getString("changebillno"));
                                    changeResumeDO.set("xvalidstatus", zeroXBillDO.getString("validstatus"));
                                    // The entity ids are those of the change bill and the source bill.
                                    changeResumeDO.set("xbillentity", xBillEntityID);
                                    changeResumeDO.set("xbiztime", changeDynamicObject.getDate("changebizdate"));
                                    // The resume's creator is the current user, loaded as a
                                    // bos_user object.
                                    DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                                    changeResumeDO.set("xcreator", creator);
                                    changeResumeDO.set("srcbillid", sourceBillId);
                                    changeResumeDO.set("srcbillentity", dynamicObjects[0].getDataEntityType().getName());
                                    changeResumeDO.set("srcbillno", srcBill.getString("billno"));
                                    changeResumeDO.set("srcbillversion", srcBill.getString("version"));
                                    changeResumeDO.set("srcbillsubversion", srcBill.getString("subversion"));
                                    changeResumeDO.set("changemodel", changeModel.getPkValue());
                                    // Change number 0 is the marker that the exists check above
                                    // looks for on later changes of the same bill.
                                    changeResumeDO.set("currentchangenumber", 0);
                                    SaveServiceHelper.save(new DynamicObject[]{changeResumeDO});
                                }
                            }
                        }
                    }
                }
            }

            //设置业务数据处理结果
            this.getOperationResult().setSuccess(true);
            //设置源单业务变更模型信息至operation动态参数中
            this.getOption().setVariableValue("changemodel", changeModel != null ? changeModel.getPkValue().toString() : "");
            //设置变更单实体标识至operation动态参数中
            this.getOption().setVariableValue("xBillEntityID", xBillEntityID);
        }
    }
}
