package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host's system parameter service. App parameters are kept where the callers
 * read them: table T_BAS_SYSPARAMETER (fid, fparamid, forgid, fviewtypeid, fdata = the values as
 * one JSON object) on route "sys". The parameter record id (fparamid) of an app is the host setting
 * "appparam.&lt;appId&gt;"; saving for an app without one fails.
 */
public class SystemParamServiceHelper {

    /** Merges the values into the app's parameter row of the org and view type, or adds the row. */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> values) {
        Object paramId = Host.setting("appparam." + appParam.getAppId());
        if (paramId == null) {
            throw new KDBizException("no parameter record for app " + appParam.getAppId());
        }
        DBRoute sys = new DBRoute("sys");
        Object[] key = {paramId, appParam.getOrgId(), appParam.getViewType()};
        try (DataSet dataSet = DB.queryDataSet("SystemParamServiceHelper.saveAppParameter", sys,
                "select fid, fdata from T_BAS_SYSPARAMETER where fparamid = ? and forgid = ? and fviewtypeid = ?", key)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                JSONObject data = JSON.parseObject(row.getString("fdata"));
                data = data == null ? new JSONObject() : data;
                data.putAll(values);
                DB.execute(sys, "update T_BAS_SYSPARAMETER set fdata = ? where fid = ?",
                        new Object[]{data.toJSONString(), row.get("fid")});
            } else {
                DB.execute(sys, "insert into T_BAS_SYSPARAMETER (fid, fparamid, forgid, fviewtypeid, fdata) values (?, ?, ?, ?, ?)",
                        new Object[]{Host.nextId(), paramId, appParam.getOrgId(), appParam.getViewType(), JSON.toJSONString(values)});
            }
        }
    }
}
