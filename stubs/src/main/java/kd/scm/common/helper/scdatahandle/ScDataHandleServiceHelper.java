package kd.scm.common.helper.scdatahandle;

import java.util.Arrays;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's data-handle service: a scene run for bills goes to the
 * configured channels of other systems, so the scene and the bills' pks are recorded.
 */
public class ScDataHandleServiceHelper {

    public static void executeHandle(String sceneNumber, DynamicObject[] bills) {
        Host.record("ScDataHandleServiceHelper.executeHandle", sceneNumber,
                Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
    }
}
