/*
 * Packs a verification write-back into a call of the pur app's
 * PurStockUnMatchDataUpdateService.executeUnMatchQty. It runs the call at once through a push
 * handler created by class name and records a success or failure log entry. When the push throws a
 * RuntimeException, the failure is logged and the same arguments and config are handed to
 * ScDataHandleTaskHelper, keyed by the log ID. A runtime error outside that inner block is only
 * logged as a warning and does not reach the caller.
 */
package kd.scm.pur.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfig;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;
import kd.scm.common.helper.scdatahandle.channel.CosmicChannelService;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.helper.scdatahandle.log.IScDataHandleLog;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.helper.scdatahandle.storedata.AbstractPushDataHandler;
import kd.scm.common.helper.scdatahandle.storedata.CosmicPushDataHandler;
import kd.scm.pur.common.consts.APVerifyEntryVo;

public final class StoreVerifyServiceDataUtil {

	private static final Log log = LogFactory.getLog(StoreVerifyServiceDataUtil.class);

	/**
	 * Holds the relation names that take part in write-back. It is filled once by the static block
	 * and only read afterwards.
	 */
	private static final Set<String> scVerifyRelations = new HashSet<>(4);

	static {
		scVerifyRelations.add("appurin");
		scVerifyRelations.add("appurreced");
		scVerifyRelations.add("appurreturn");
		scVerifyRelations.add("purself");
	}

	/**
	 *  更新关联单据的未核销数据，失败时转为异步任务处理。
	 *
	 * @param verifyRelation 核销关联关系
	 * @param verifyBillIds 业务单据ID
	 * @param verifyEntryModelMap 协同模块的核销明细
	 * @param isAdd 是否已核销
	 */
	public static void storeVerifyDataFactory(String verifyRelation, Set<Long> verifyBillIds,
	    Map<Long, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
		try {
			CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
			cosmicParamArgs.setCloudId("scm");// 云名称
			cosmicParamArgs.setAppId("pur");// 应用编号
			cosmicParamArgs.setServiceName("PurStockUnMatchDataUpdateService");// 服务名称
			cosmicParamArgs.setMethodName("executeUnMatchQty");// 执行方法
			Map<String, Object> paramMap = new HashMap<>(1024);

			// 涉及的核销明细ID
			Collection<Long> verifyEntryIds = new HashSet<>(verifyEntryModelMap.keySet());
			paramMap.put("verifyRelation", verifyRelation);
			// Bill IDs and entry IDs are passed as JSON strings, while verifyRelation and isAdd
			// are put in the map as they are.
			paramMap.put("verifyBillIds", SerializationUtils.toJsonString(verifyBillIds));
			// Only the map's keys, the verify entry IDs, are sent; the APVerifyEntryVo values are
			// not passed on.
			paramMap.put("executeData", SerializationUtils.toJsonString(verifyEntryIds));
			paramMap.put("isAdd", isAdd);

            cosmicParamArgs.setParamMap(paramMap);

			//组合数据参数
			ScDataHandleConfig scDataHandleConfig = new ScDataHandleConfig();
            //设置通道信息
            scDataHandleConfig.setChannelInfo(CosmicChannelService.class.getName());
            // The handler class name is stored in the config and read back below to create the
            // instance. So the logged config names the handler that really runs, and the retry
            // task gets the same one.
            scDataHandleConfig.setScHandleDataInfo(CosmicPushDataHandler.class.getName());
            scDataHandleConfig.setScPluginInfo("");
            scDataHandleConfig.setEntityDesc("集成星瀚未核销数据异步更新");
            scDataHandleConfig.setOperateDesc("PurStockUnMatchDataUpdateService");

			IScDataHandleLog scDataHandleLog = new ScDataHandleLog();
			ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
			// This generated ID also becomes the key of the task built on failure, tying the task
			// to its log entry.
			scDataHandleLogInfo.setId(DBServiceHelper.genStringId());
			scDataHandleLogInfo.setLogDim("scdataframe");
			// RequestContext.get() must return a context; otherwise the resulting exception is
			// caught by the outer handler and only logged.
			scDataHandleLogInfo.setTraceId(RequestContext.get().getTraceId());
			scDataHandleLogInfo.setUserName(RequestContext.get().getUserName());
			scDataHandleLogInfo.setCreator(RequestContext.get().getCurrUserId());
			scDataHandleLogInfo.setLogAppId("pbd");
			// Params and config are serialized before the push, so the log entry carries them even
			// when the push fails.
			String paramJson = SerializationUtils.toJsonString(cosmicParamArgs);
			scDataHandleLogInfo.setParams(paramJson);
			scDataHandleLogInfo.setParamsTag(paramJson);
			String configJson = SerializationUtils.toJsonString(scDataHandleConfig);
			scDataHandleLogInfo.setConfig(configJson);
			scDataHandleLogInfo.setConfigTag(configJson);
			scDataHandleLogInfo.setEntityDesc(scDataHandleConfig.getEntityDesc());
			scDataHandleLogInfo.setOperateDesc(scDataHandleConfig.getOperateDesc());
            try {
                // 创建推送实现
                String pushDataClassString = scDataHandleConfig.getScHandleDataInfo();
                // The configured class must extend AbstractPushDataHandler. A ClassCastException
                // here is caught below just like a failed push.
                AbstractPushDataHandler abstractPushDataHandler = (AbstractPushDataHandler)
                        TypesContainer.createInstance(pushDataClassString);
                ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
                abstractPushDataHandler.exec(scDataHandleResult, cosmicParamArgs);
                scDataHandleLogInfo.setState("success");
                scDataHandleLogInfo.setLogType("successlog");
                scDataHandleLogInfo.setResult("success");
                scDataHandleLog.info(scDataHandleLogInfo);
            } catch (RuntimeException runtimeException) {
                scDataHandleLogInfo.setLogType("faillog");
                scDataHandleLogInfo.setState("fail");
                // The handed-over task starts with a retry count of zero.
                scDataHandleLogInfo.setRetry(0);
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                scDataHandleLogInfo.setResult(String.valueOf(runtimeException.getMessage()));
                scDataHandleLog.info(scDataHandleLogInfo);
				// 失败后交由异步任务处理
				ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo = new
						ScStoreDataHandleMessageInfo(scDataHandleLogInfo.getId());
                scStoreDataHandleMessageInfo.setScDataHandleArgs(cosmicParamArgs);
                scStoreDataHandleMessageInfo.setScDataHandleConfig(scDataHandleConfig);
				// The task gets the original CosmicParamArgs and config objects, so a later run
				// repeats the same call.
				ScDataHandleTaskHelper.executeTask(scStoreDataHandleMessageInfo);
			}
		} catch (RuntimeException runtimeException) {
			//异常不影响业务。
			log.warn(runtimeException);
		}
	}

	/**
     * 校验当前单据核销关联关系
     *
     * @param relation 核销关联关系
     */
	public static Boolean checkVerifyRelation(String relation) {
        Boolean verifyFlag = Boolean.FALSE;
        // Null, blank and unknown names all give FALSE. The contains check is exact and
        // case-sensitive, so " appurin" with a leading space is rejected.
        if (relation != null && !relation.trim().isEmpty() && scVerifyRelations.contains(relation)) {
            verifyFlag = Boolean.TRUE;
        }
        return verifyFlag;
    }
}
