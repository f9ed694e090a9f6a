package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

/**
 * 盘点对象-人才档案扩展点
 */
public interface IReviewObjectTalentFileExtPlugin {

    /**
     * 查询人才档案时追加过滤条件：向 args 中的过滤条件列表添加 QFilter
     */
    default void onSetQueryTalentFileQFilter(QueryTalentFileQFilterEventArgs args) {
    }

    /**
     * 人才档案加入盘点对象前的外部校验：按人才档案id向 args 中的错误信息添加提示
     */
    default void onAddReviewObjValidate(AddReviewObjValidateEventArgs args) {
    }
}
