/*
 * Holds the four identifiers that InvokeHandler passes to HRMServiceHelper.invokeBizService to
 * pick the target cloud, app, service and method.
 */
package kd.tdc.oatr.bussiness.dto;

public class InvokeParam {

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 服务编码
     */
    private String serviceId;

    /**
     * 方法名
     */
    private String methodId;

    /**
     * 云Id
     */
    private String cloudId;

    /**
     * Takes cloudId first, unlike the field order.
     */
    public InvokeParam(String cloudId, String appId, String serviceId, String methodId) {
        this.appId = appId;
        this.serviceId = serviceId;
        this.methodId = methodId;
        this.cloudId = cloudId;
    }

    /**
     * Leaves every field null; cloudId has no setter, so only the four-argument constructor can
     * set it.
     */
    public InvokeParam() {
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getMethodId() {
        return methodId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

}
