/*
 * Carries the inputs for the external check that runs before talent files join a review activity,
 * together with the map that extension plugins fill with messages. All four fields are final and
 * set once in the constructor, which stores the caller's array and maps without copying them. The
 * getters return those same objects, so whatever a plugin adds to the error map is seen by the
 * caller.
 */
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 加入盘点对象外部校验事件参数
 */
public class AddReviewObjValidateEventArgs {

    private final DynamicObject[] talentFileObjs;

    private final Map<Long, String> talentFilePkNumbers;

    private final DynamicObject reviewActivity;

    // 人才档案id -> 错误信息，保留调用方的引用
    private final Map<Long, List<String>> errInfoMap;

    public AddReviewObjValidateEventArgs(DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers,
        DynamicObject reviewActivity, Map<Long, List<String>> errInfoMap) {
        this.talentFileObjs = talentFileObjs;
        this.talentFilePkNumbers = talentFilePkNumbers;
        this.reviewActivity = reviewActivity;
        this.errInfoMap = errInfoMap;
    }

    public DynamicObject[] getTalentFileObjs() {
        return talentFileObjs;
    }

    public Map<Long, String> getTalentFilePkNumbers() {
        return talentFilePkNumbers;
    }

    public DynamicObject getReviewActivity() {
        return reviewActivity;
    }

    public Map<Long, List<String>> getErrInfoMap() {
        return errInfoMap;
    }
}
