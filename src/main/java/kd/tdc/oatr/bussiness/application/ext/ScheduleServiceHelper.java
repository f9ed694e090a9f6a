/*
 * Passes a background task's progress percentage unchanged to the platform's task progress
 * feedback.
 */
package kd.tdc.oatr.bussiness.application.ext;

import kd.bos.schedule.TaskProgress;

/**
 * 平台调度任务：反馈后台任务进度
 */
public class ScheduleServiceHelper {

    public static void feedbackProgress(String taskId, int percent) {
        TaskProgress.feedback(taskId, percent);
    }
}
