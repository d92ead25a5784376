package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * Stand-in for the outside library's multi-system joint channel: a manual scene sent for bills
 * is recorded with the bills' pks and the parameters. A scene configured in the host setting
 * "joint.scene.&lt;scene&gt;" ({"plugins": [class names], other keys: custom parameters}) runs each
 * parameter plug-in on the bills and sends the call it assembles: the call is recorded, and the
 * other system answers a query naming an "entity" and an "entryIdList" (JSON) with those entry
 * rows as stored (entry id -&gt; fields); other calls answer null.
 */
public class ScMultiDataHandleServiceHelper {

    public static void executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills, Map<String, String> params) {
        Host.record("ScMultiDataHandleServiceHelper.executeManualSceneHandle", sceneNumber,
                bills.stream().map(DynamicObject::getPkValue).toArray(), params);
        executeSceneHandle(sceneNumber, bills, params);
    }

    /** Runs the scene's plug-ins and answers what the other system answered to each call sent. */
    @SuppressWarnings("unchecked")
    public static List<Object> executeSceneHandle(String sceneNumber, List<DynamicObject> bills, Map<String, String> params) {
        List<Object> answers = new ArrayList<>();
        Object scene = Host.setting("joint.scene." + sceneNumber);
        if (!(scene instanceof Map)) {
            return answers;
        }
        Map<String, String> customParams = new LinkedHashMap<>();
        ((Map<String, Object>) scene).forEach((name, value) -> {
            if (!"plugins".equals(name)) {
                customParams.put(name, String.valueOf(value));
            }
        });
        customParams.putAll(params);
        for (Object plugin : (Collection<Object>) ((Map<String, Object>) scene).get("plugins")) {
            ScMultiParamArgs args = assembleJointParam(plugin.toString(), bills, customParams);
            if (args != null) {
                answers.add(send(args));
            }
        }
        return answers;
    }

    /** Runs a parameter plug-in's hooks on the bills; null when it has nothing to send. */
    public static ScMultiParamArgs assembleJointParam(String pluginClass, List<DynamicObject> bills, Map<String, String> params) {
        AbstractCustomParamPlugin plugin = (AbstractCustomParamPlugin) TypesContainer.createInstance(pluginClass);
        plugin.setMultiCustomParam(new MultiCustomParam(params));
        return plugin.execute(bills);
    }

    /** Sends the call: records it and answers it as the other system would from the store. */
    public static Object send(ScMultiParamArgs args) {
        Host.record("ScMultiDataHandleServiceHelper.send", args);
        Map<String, Object> paramMap = ((ScMultiCosmicStdParamArgs) args).getParamMap();
        Object entity = paramMap.get("entity");
        Object entryIdList = paramMap.get("entryIdList");
        if (entity == null || !(entryIdList instanceof String)) {
            return null;
        }
        List<Long> entryIds = JSON.parseArray((String) entryIdList, Long.class);
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject bill : Host.all(entity.toString())) {
            for (Object value : bill.values().values()) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (entryIds.contains(Host.toLong(row.getPkValue()))) {
                            rows.put(String.valueOf(row.getPkValue()), row.values());
                        }
                    }
                }
            }
        }
        return rows;
    }
}
