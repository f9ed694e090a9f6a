/*
 * Holds the query parameters and the filter list handed to plugins that narrow the talent-file
 * query. Both are set once in the constructor and returned by reference, and neither is checked
 * for null.
 */
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 查询人才档案过滤条件事件参数；params 可含 activityId、source
 */
public class QueryTalentFileQFilterEventArgs {

    private final Map<String, Object> params;

    // 保留调用方的列表引用，插件添加的条件直接回到调用方
    private final List<QFilter> qFilters;

    public QueryTalentFileQFilterEventArgs(Map<String, Object> params, List<QFilter> qFilters) {
        this.params = params;
        this.qFilters = qFilters;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
