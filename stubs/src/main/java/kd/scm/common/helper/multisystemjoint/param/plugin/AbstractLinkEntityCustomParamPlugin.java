package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * Stand-in for the outside library's parameter plug-in of a scene whose bills are linked to the
 * scene's entity. execute runs the hooks in this order: initEntityLinkInfoVar (custom parameter
 * "linkConfigId"), initValuePropertyAndOptionVar (all custom parameters), getRefDynamicObjects on
 * the scene's bills, assembleJointParam on the linked rows. The scene's entity is the custom
 * parameter "sceneEntity"; the options of the value property are the custom parameter named like
 * that property, comma separated (e.g. "logstatus": "C").
 */
public abstract class AbstractLinkEntityCustomParamPlugin extends AbstractCustomParamPlugin {
    private String linkConfigId;
    private String sceneEntityNumber;
    private String linkProperty;
    private String valueProperty;
    private Map<String, String> customConfigMap = new LinkedHashMap<>();

    protected abstract Collection<String> getProperty();

    protected abstract Set<String> getGroupKeys();

    protected abstract List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData);

    @Override
    public ScMultiParamArgs execute(List<DynamicObject> originalData) {
        Map<String, String> params = getMultiCustomParam().toMap();
        initEntityLinkInfoVar(params.get("linkConfigId"));
        initValuePropertyAndOptionVar(params);
        return assembleJointParam(getRefDynamicObjects(originalData));
    }

    public void initEntityLinkInfoVar(String linkConfigId) {
        this.linkConfigId = linkConfigId;
        this.sceneEntityNumber = (String) getMultiCustomParam().get("sceneEntity");
    }

    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        this.customConfigMap = customConfigMap;
    }

    public void setLinkProperty(String linkProperty) {
        this.linkProperty = linkProperty;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    public Set<String> getValueOptions() {
        Set<String> options = new LinkedHashSet<>();
        String configured = customConfigMap.get(valueProperty);
        if (configured != null) {
            for (String option : configured.split(",")) {
                if (!option.trim().isEmpty()) {
                    options.add(option.trim());
                }
            }
        }
        return options;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }
}
