/*
 * Upgrade step that turns on the "issendoldmsg" app parameter, but only when no parameter record
 * containing that key exists yet and at least one of the listed purchase tables holds data. It
 * first tries to save the parameter through the platform service. If that throws, it edits the
 * stored parameter JSON directly in the database. The platform cache is cleared before the check,
 * and again after a direct edit.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MessageParamUpgradeImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(MessageParamUpgradeImpl.class);

    /**
     * Each name is padded with spaces because it is concatenated straight into a SELECT statement.
     */
    private static final String[] checktables = {" t_pur_order ", " t_mal_order ",
            " t_pur_auditorg ", " t_src_project ",
            " T_PUR_COMPARE ", " T_PUR_BIDBILL "
    };

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){

        // 清除核心平台产品提供的清除缓存服务的接口，以便刷新缓存
        ICoreProductSettingService settingService = ServiceFactory.getService(ICoreProductSettingService.class);
        settingService.clearAllCache();

        final UpgradeResult result = new UpgradeResult();
        //已存在issendoldmsg参数时不再升级
        DBRoute sys = new DBRoute("sys");
        String sql = "SELECT fid FROM T_BAS_SYSPARAMETER where fdata like '%issendoldmsg%' "
                +  "and fparamid= '03MIT72ROKNP'";

        // Any row means the key is already stored for this parameter id, so the step returns the
        // default result without changing anything.
        try (DataSet ds = DB.queryDataSet("PurIscSaveUpgradePlugin.beforeExecuteSqlWithResult", sys, sql)) {
            Iterator<Row> it = ds.iterator();
            if(it.hasNext()) {
                return result;
            }
        }

        StringBuilder exceptionMessage = new StringBuilder();
        // Tables are checked in order. The first one holding any row triggers a single update and
        // ends the check. If every table is empty, no parameter is written.
        for (String table : checktables) {
            if (existsdata(table)) {
                try {
                    // On failure the exception message is kept and updateParam writes the flag
                    // into the stored JSON instead; either way the loop stops after the first
                    // table with data.
                    update();
                } catch (Exception e) {
                    exceptionMessage.append(e.getMessage());
                    updateParam();
                }
                break;
            }
        }

        // Collected messages are logged once, after the loop, and only if a fallback was needed.
        if (logger.isErrorEnabled() && exceptionMessage.length() > 0) {
            logger.error(exceptionMessage.toString());
        }
        return result;
    }

    private void update() {
        // 100000 is the org id used when the root org lookup throws.
        long orgid = 100000L;
        try {
            orgid = OrgUnitServiceHelper.getRootOrgId();
        } catch (Exception e) {
            orgid = 100000L;
            logger.error("代码升级updateParam失败，用脚本处理参数");
        }

        AppParam appParam = new AppParam();
        // View type "15" matches the fviewtypeid that updateParam filters on when it reads the
        // same parameter row.
        appParam.setViewType("15");
        appParam.setOrgId(orgid);
        appParam.setAppId("eae607fb000143ac");
        Map<String, Object> params = new HashMap<>(2);
        params.put( "issendoldmsg", true);
        SystemParamServiceHelper.saveAppParameter(appParam, params);
    }

    private void updateParam() {
        DBRoute sys = new DBRoute("sys");
        long orgid = 100000L;
        try {
            orgid = OrgUnitServiceHelper.getRootOrgId();
        } catch (Exception e) {
            orgid = 100000L;
            logger.error("代码升级updateParam失败，用脚本处理参数");
        }
        String sql = "SELECT fid,FDATA FROM T_BAS_SYSPARAMETER where  forgid = ? and fparamid= '03MIT72ROKNP' and fviewtypeid = '15' ";

        // Only the first row for the root org is edited; if there is none, nothing is written and
        // the cache is not cleared.
        try (DataSet ds = DB.queryDataSet("PurIscSaveUpgradePlugin.beforeExecuteSqlWithResult", sys, sql, new Object[]{orgid})) {
            Iterator<Row> it = ds.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                String data = row.getString("FDATA");
                String id = row.getString("fid");

                // Drops the last character and appends the key, e.g. {"a":1} becomes
                // {"a":1,"issendoldmsg":true} and {} becomes {"issendoldmsg":true}.
                String newData = data.substring(0, data.length() - 1);
                newData = newData + (newData.trim().endsWith("{") ? "" : ",") + "\"issendoldmsg\":true}";

                String updatesql = "update T_BAS_SYSPARAMETER set FDATA =? where  fid=? ";
                // The rewritten JSON replaces the row's data by fid, and the cache is cleared
                // afterwards.
                DB.execute(sys, updatesql, new Object[]{newData, id});

                // 清除核心平台产品提供的清除缓存服务的接口，以便刷新缓存
                ICoreProductSettingService settingService = ServiceFactory.getService(ICoreProductSettingService.class);
                settingService.clearAllCache();
            }
        }
    }

    /**
     * 判断tablename表是否有数据
     */
    private boolean existsdata(String tablename){
        DBRoute dbRoute = new DBRoute("pur");
        // Returns true as soon as the query yields one row; these tables are read through the
        // "pur" route, while the parameter table uses "sys".
        String sql = "SELECT 1 FROM  " + tablename;
        try (DataSet ds = DB.queryDataSet("MessageParamUpgradeImpl.beforeExecuteSqlWithResult", dbRoute, sql)) {
            Iterator<Row> it = ds.iterator();
            if (!it.hasNext()) {
                return false;
            }
        }
        return true;
    }

}
