package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * Stand-in for the outside library's base of a joint scene's parameter plug-in: the scene gives
 * it the custom parameters, then execute runs its hooks on the scene's bills and answers the call
 * to send (null: nothing to send).
 */
public abstract class AbstractCustomParamPlugin {
    protected final Log logger = LogFactory.getLog(getClass());

    private MultiCustomParam multiCustomParam;

    public MultiCustomParam getMultiCustomParam() {
        return multiCustomParam;
    }

    public void setMultiCustomParam(MultiCustomParam multiCustomParam) {
        this.multiCustomParam = multiCustomParam;
    }

    public ScMultiParamArgs execute(List<DynamicObject> dynamicObjects) {
        return assembleJointParam(dynamicObjects);
    }

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);
}
