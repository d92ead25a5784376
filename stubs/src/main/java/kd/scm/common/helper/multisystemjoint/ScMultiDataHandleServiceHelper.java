package kd.scm.common.helper.multisystemjoint;

import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's multi-system joint channel: a manual scene sent for bills
 * is recorded with the bills' pks and the parameters.
 */
public class ScMultiDataHandleServiceHelper {

    public static void executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills, Map<String, String> params) {
        Host.record("ScMultiDataHandleServiceHelper.executeManualSceneHandle", sceneNumber,
                bills.stream().map(DynamicObject::getPkValue).toArray(), params);
    }
}
