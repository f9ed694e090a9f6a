/*
 * Application-layer wrapper around ReviewPersonScopeConfigService for the scope configuration that
 * limits which people take part in a review. getFilterKeys turns each configuration row into the
 * property paths that filters may use. The other two methods load the configuration afresh through
 * a new domain service on each call. getReviewPersons passes that configuration, together with the
 * caller's filters and task id, to the domain query.
 */
package kd.tdc.oatr.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewPersonScopeConfigService;

import org.apache.commons.lang3.StringUtils;

public class ReviewPersonScopeConfigApplicationService {


    /**
     * 查询允许施加范围配置的过滤字段（列表字段）
     *
     * @return 过滤字段集合（用于qfilter）
     */
    public List<String> getFilterKeys() {
        DynamicObject[] listScopeConfigData = this.listScopeConfigData();
        // Capacity assumes about two keys per row; the list still grows if extension fields add
        // more.
        List<String> filterKeys = Lists.newArrayListWithExpectedSize(listScopeConfigData.length * 2);
        for (DynamicObject scopeData : listScopeConfigData) {
            String fieldName = scopeData.getString("fieldmetadataname");
            String baseFiledConf = scopeData.getString("basefieldfilterconf");
            String baseFieldExt = scopeData.getString("basefieldext");
            // With no base-field setting, the field is used as a plain property. Otherwise "0"
            // adds .number, "1" adds .name, and any other value adds both. Each comma-separated
            // extension name is then appended as fieldName.ext, but only in this base-field
            // branch. For example, field org with setting "2" and extensions "a,b" gives
            // org.number, org.name, org.a and org.b.
            if (StringUtils.isEmpty(baseFiledConf)) {
                filterKeys.add(fieldName);
            } else {
                if ("0".equals(baseFiledConf)) {
                    filterKeys.add(fieldName + ".number");
                } else if ("1".equals(baseFiledConf)) {
                    filterKeys.add(fieldName + ".name");
                } else {
                    filterKeys.add(fieldName + ".number");
                    filterKeys.add(fieldName + ".name");
                }
                if (StringUtils.isNotEmpty(baseFieldExt)) {
                    String[] split = baseFieldExt.split(",");
                    for (String field : split) {
                        filterKeys.add(fieldName + "." + field);
                    }
                }
            }
        }
        return filterKeys;
    }

    /**
     * 参与盘点的人员范围配置数据
     *
     * @return 动态对象集合
     */
    public DynamicObject[] listScopeConfigData() {
        ReviewPersonScopeConfigService scopeConfigService = new ReviewPersonScopeConfigService();
        return scopeConfigService.listScopeConfigData();
    }

    /**
     * 根据过滤条件及范围配置得到参与盘点的人员
     *
     * @param qFilters 过滤条件集合
     * @param qFilter  过滤条件
     * @param taskId   任务id
     * @return 参与人员
     */
    public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter, String taskId) {
        ReviewPersonScopeConfigService scopeConfigService = new ReviewPersonScopeConfigService();
        // Configuration is reloaded here on every call, so callers always get the current rows but
        // pay one query each time.
        DynamicObject[] scopeConfigData = this.listScopeConfigData();
        return scopeConfigService.getReviewPersons(qFilters, qFilter, scopeConfigData, taskId);
    }
}
