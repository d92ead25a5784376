package kd.bos.entity.param;

/**
 * Stand-in for the host's app parameter key: application, organisation and view type.
 */
public class AppParam {
    private String viewType;
    private Long orgId;
    private String appId;

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
