/*
 * Checks a user's data permissions on oatr_reviewobject records by calling the hrcs permission
 * services with the same fixed codes in every call. getUserPermissionData asks matchDataRule to
 * evaluate an id-in filter over the given review objects and returns a flag per object.
 * listUserPermissionData repeats that once per user and collects the results by user id.
 * getDataRule instead returns the user's rule itself as a QFilter through
 * HRPermissionServiceHelper.
 */
package kd.tdc.oatr.bussiness.application.ext;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.hr.hbp.business.helper.permission.HRPermissionServiceHelper;

/**
 * 人力云 用户根据评审对象列表 过滤有权限的评审对象
 */
public class HRCSDataPermissionService {

    /**
     * 根据视图编码 列出用户已授权的评审对象列表
     * @param userId 用户id
     * @param reviewObjIds 评审对象列表
     * @return 用户根据评审对象列表 过滤有权限的评审对象
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Boolean> getUserPermissionData(long userId, List<Long> reviewObjIds){
        // The single id-in filter limits evaluation to the given review object ids, and an empty
        // map fills the last argument.
        return (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSDataPermissionService", "matchDataRule", new Object[] {userId, "32J2T2KEXE6T",
                "oatr_reviewobject", "47150e89000000ac",
                new QFilter[]{
                    new QFilter("id", "in", reviewObjIds)
                }, Collections.emptyMap()});
    }

    /**
     * 根据视图编码 获取单个用户的QFilter
     * @param userId 用户id
     * @return 用户的权限过滤数据
     */
    public QFilter getDataRule(long userId){
        return HRPermissionServiceHelper
            .getDataRule(userId, "32J2T2KEXE6T", "oatr_reviewobject",
                "47150e89000000ac", Collections.emptyMap());
    }

    /**
     * 根据视图编码 列出多个用户已授权的评审对象列表
     * @param userIds 用户ids
     * @param reviewObjIds 评审对象列表
     * @return key=userId value=权限判断map  权限判断map Key=评审对象id Value=是否有查看权限
     */
    public Map<Long, Map<Long, Boolean>> listUserPermissionData(Set<Long> userIds, List<Long> reviewObjIds){
        // The map is presized to the user count. Each user triggers its own remote call, so the
        // cost grows linearly with userIds, and because the input is a Set there is one entry per
        // distinct user.
        Map<Long, Map<Long, Boolean>> userPermissionDataMap = Maps.newHashMapWithExpectedSize(userIds.size());
        for (Long userId : userIds) {
            Map<Long, Boolean> userPermissionData = this.getUserPermissionData(userId, reviewObjIds);
            userPermissionDataMap.put(userId,userPermissionData);
        }
        return userPermissionDataMap;
    }
}
