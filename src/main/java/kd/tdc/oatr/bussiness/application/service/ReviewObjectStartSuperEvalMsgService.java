/*
 * Sends platform messages to evaluators about review evaluations: a start/assign notice, an urge
 * reminder, a change-of-evaluator notice and a transfer notice. Each public method groups the
 * review objects by evaluator employee id and maps those ids to user ids through IEmployeeService.
 * It then sends one message per evaluator, with a link carrying the activity id and that
 * evaluator's id. Start and urge share sendSuperEvalMsg and differ only in their tag and in the
 * lambdas that build the title and content; transfer builds its own title per evaluator. The
 * activity name and id are always read from the first element, so a batch is expected to belong to
 * one activity.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.tdc.oatr.bussiness.application.ext.BosMessageService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.common.util.UrlBuilder;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

import org.apache.commons.lang3.StringUtils;

public class ReviewObjectStartSuperEvalMsgService {

    /**
     * Most names listed in a title or content; beyond this the text shows the first three and the
     * total, e.g. five objects give "A、B、C" plus the count 5.
     */
    private static final int MAX_SHOW_NAME_SIZE = 3;

    /**
     * 发送启动盘点评估消息
     *
     * @param dataEntities 被评估人数据
     */
    public void sendStartSuperEvalMsg(DynamicObject[] dataEntities) {
        String tag = ResManager.loadKDString("启动盘点评估通知", "ReviewObjectStartSuperEvalMsgService_0",
                "tdc-oatr-business", new Object[0]);
        // The content lambda gets (objNames, operatorName) but buildAssignMsgContent takes
        // (operatorName, objNames), so the arguments are swapped here on purpose.
        sendSuperEvalMsg(dataEntities, tag,
                activityName -> ResManager.loadKDString("{0}的盘点评估待处理",
                        "ReviewObjectStartSuperEvalMsgService_1", "tdc-oatr-business", new Object[]{activityName}),
                (objNames, opName) -> buildAssignMsgContent(opName, objNames));
    }

    /**
     * 发送催办盘点评估提醒
     *
     * @param dataEntities 被评估人数据
     */
    public void sendUrgeEvalMsg(DynamicObject[] dataEntities) {
        String tag = ResManager.loadKDString("催办盘点评估通知", "ReviewObjectStartSuperEvalMsgService_5",
                "tdc-oatr-business", new Object[0]);
        // The operator name is passed in but ignored, since urge content only names the review
        // objects.
        sendSuperEvalMsg(dataEntities, tag,
                activityName -> ResManager.loadKDString("{0}的盘点评估催办通知",
                        "ReviewObjectStartSuperEvalMsgService_6", "tdc-oatr-business", new Object[]{activityName}),
                (objNames, opName) -> buildUrgeMsgContent(objNames));
    }

    /**
     * 发送变更评估人提醒
     *
     * @param dataEntities 被评估人数据
     */
    public void sendChangeEvaluatorMsg(DynamicObject[] dataEntities) {
        // Sends exactly the start notice, with the same tag, title and content; there is no
        // separate text for a change of evaluator.
        sendStartSuperEvalMsg(dataEntities);
    }

    /**
     * 发送转交消息通知
     *
     * @param dataEntities 转交数据
     */
    public void sendTransferMsg(DynamicObject[] dataEntities) {
        // Null or empty input sends nothing, and index 0 below is read only after this check.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        long activityId = dataEntities[0].getLong(
                "reviewactivity.id");

        // 按新评估人(empId)聚合被评估人列表
        Map<Long, List<String>> evaluatorToObjNamesMap = buildEvaluatorObjNamesMap(dataEntities);
        // Empty when no entity has an evaluator with a non-zero id; then there is no one to
        // notify.
        if (HRMapUtils.isEmpty(evaluatorToObjNamesMap)) {
            return;
        }

        List<Long> evaluatorEmpIds = new ArrayList<>(evaluatorToObjNamesMap.keySet());
        // Batch lookup of employee id to user id for all evaluators at once, rather than one call
        // per receiver.
        Map<Long, Long> empUserIdMap = IEmployeeService.getInstance()
                .getEmpUserIdMapping(evaluatorEmpIds, EmpUserMappingEnum.USER_BY_EMP);
        if (HRMapUtils.isEmpty(empUserIdMap)) {
            return;
        }

        // The sender shown in the content is the user of the current request, not anyone on the
        // data.
        String operatorName = RequestContext.get().getUserName();
        String separator = ResManager.loadKDString("、", "ReviewObjectStartSuperEvalMsgService_2", "tdc-oatr-business", new Object[0]);

        for (Map.Entry<Long, List<String>> entry : evaluatorToObjNamesMap.entrySet()) {
            Long evaluatorEmpId = entry.getKey();
            List<String> objNames = entry.getValue();
            Long receiverUserId = empUserIdMap.get(evaluatorEmpId);
            // An evaluator with no mapped user, or mapped to 0, is skipped silently, and the rest
            // still receive messages.
            if (receiverUserId == null || receiverUserId == 0L) {
                continue;
            }

            // 从原始数据取该评估人姓名
            String evaluatorName = getEvaluatorName(dataEntities, evaluatorEmpId);

            // Unlike sendSuperEvalMsg, the title here differs per evaluator because it lists that
            // evaluator's own review objects.
            String title = buildTransferTitle(objNames, separator);
            String content = ResManager.loadKDString("{0}你好，{1}转交了盘点评估任务给你，请及时处理。",
                    "ReviewObjectStartSuperEvalMsgService_11", "tdc-oatr-business", new Object[]{evaluatorName, operatorName});

            // The link opens the aggregated superior-evaluation page for this activity, with
            // personId set to the evaluator's employee id, not the user id.
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "oatr_superiorevalaggre")
                    .setParameter("activityId", String.valueOf(activityId)).setParameter("personId", String.valueOf(evaluatorEmpId))
                    .builder();

            String tag = ResManager.loadKDString("盘点评估转交通知", "ReviewObjectStartSuperEvalMsgService_12",
                    "tdc-oatr-business", new Object[0]);

            BosMessageService.sendMessage(
                    title,
                    content,
                    contentUrl,
                    0L,
                    Collections.singletonList(receiverUserId),
                    tag,
                    null,
                    null
            );
        }
    }

    /**
     * 构建转交消息标题
     */
    private String buildTransferTitle(List<String> objNames, String separator) {
        // With three or fewer names, all are joined with the separator; otherwise the first three
        // are followed by the localized "等", the total and "人". For example, four names A, B, C, D
        // give "A、B、C等4人" plus the suffix.
        int total = objNames.size();
        if (total <= MAX_SHOW_NAME_SIZE) {
            String nameStr = StringUtils.join(objNames, separator);
            return nameStr + ResManager.loadKDString("盘点评估转交通知", "ReviewObjectStartSuperEvalMsgService_10",
                    "tdc-oatr-business", new Object[0]);
        } else {
            String nameStr = StringUtils.join(objNames.subList(0, MAX_SHOW_NAME_SIZE), separator);
            String suffix = ResManager.loadKDString("盘点评估转交通知", "ReviewObjectStartSuperEvalMsgService_10",
                    "tdc-oatr-business", new Object[0]);
            return nameStr + ResManager.loadKDString("等", "ReviewObjectStartSuperEvalMsgService_13",
                    "tdc-oatr-business", new Object[0]) + total + ResManager.loadKDString("人",
                    "ReviewObjectStartSuperEvalMsgService_14", "tdc-oatr-business", new Object[0]) + suffix;
        }
    }

    /**
     * 从原始数据中获取评估人姓名
     */
    private String getEvaluatorName(DynamicObject[] dataEntities, long evaluatorEmpId) {
        // Linear scan that returns the first matching evaluator's name. Keys come from this same
        // array, so a match normally exists; "" is returned only if none does.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject superEvalEmp = dataEntity.getDynamicObject("superevalemp");
            if (superEvalEmp != null && superEvalEmp.getLong("id") == evaluatorEmpId) {
                return superEvalEmp.getString("name");
            }
        }
        return "";
    }

    /**
     * 统一的消息发送模板方法
     */
    private void sendSuperEvalMsg(DynamicObject[] dataEntities, String tag, Function<String, String> titleBuilder,
                                  BiFunction<List<String>, String, String> contentBuilder) {
        // Shared flow for the start and urge notices. The tag is fixed per caller, titleBuilder
        // turns the activity name into the title, and contentBuilder gets one evaluator's object
        // names plus the operator name.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String activityName = dataEntities[0].getString("reviewactivity.name");
        long activityId = dataEntities[0].getLong(
                "reviewactivity.id");

        // 按评估人(empId)聚合被评估人列表
        Map<Long, List<String>> evaluatorToObjNamesMap = buildEvaluatorObjNamesMap(dataEntities);
        if (HRMapUtils.isEmpty(evaluatorToObjNamesMap)) {
            return;
        }

        List<Long> evaluatorEmpIds = new ArrayList<>(evaluatorToObjNamesMap.keySet());
        Map<Long, Long> empUserIdMap = IEmployeeService.getInstance().getEmpUserIdMapping(evaluatorEmpIds, EmpUserMappingEnum.USER_BY_EMP);
        if (HRMapUtils.isEmpty(empUserIdMap)) {
            return;
        }

        String operatorName = RequestContext.get().getUserName();
        // The title depends only on the activity, so it is built once and reused for every
        // receiver.
        String title = titleBuilder.apply(activityName);

        for (Map.Entry<Long, List<String>> entry : evaluatorToObjNamesMap.entrySet()) {
            Long evaluatorEmpId = entry.getKey();
            List<String> objNames = entry.getValue();
            Long receiverUserId = empUserIdMap.get(evaluatorEmpId);
            if (receiverUserId == null || receiverUserId == 0L) {
                continue;
            }

            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "oatr_superiorevalaggre")
                    .setParameter("activityId", String.valueOf(activityId)).setParameter("personId", String.valueOf(evaluatorEmpId)).builder();

            // Content is built per evaluator from only that evaluator's list of review objects.
            String content = contentBuilder.apply(objNames, operatorName);

            BosMessageService.sendMessage(title, content, contentUrl, 0L, Collections.singletonList(receiverUserId), tag, null, null);
        }
    }

    /**
     * 构建评估人 -> 被评估人姓名 映射
     */
    private Map<Long, List<String>> buildEvaluatorObjNamesMap(DynamicObject[] dataEntities) {
        // Evaluator ids map to object names in input order, and duplicate names are kept. A
        // missing employee still counts as an entry with an empty name, so it adds to the total.
        // Rows with no evaluator, or evaluator id 0, are dropped. The HashMap gives no fixed order
        // for sending messages.
        Map<Long, List<String>> result = new HashMap<>(16);
        for (DynamicObject reviewObj : dataEntities) {
            DynamicObject employee = reviewObj.getDynamicObject("employee");
            String objName = employee != null ? employee.getString("name") : "";
            DynamicObject superEvalEmp = reviewObj.getDynamicObject("superevalemp");
            if (superEvalEmp != null) {
                long evaluatorEmpId = superEvalEmp.getLong("id");
                if (evaluatorEmpId != 0L) {
                    result.computeIfAbsent(evaluatorEmpId, k -> new ArrayList<>()).add(objName);
                }
            }
        }
        return result;
    }

    /**
     * The operator name fills {0}. The short template lists every name; the long one lists three
     * names and the total, as in buildTransferTitle.
     */
    private String buildAssignMsgContent(String operatorName, List<String> objNames) {
        String separator = ResManager.loadKDString("、", "ReviewObjectStartSuperEvalMsgService_2",
                "tdc-oatr-business", new Object[0]);
        int total = objNames.size();
        if (total <= MAX_SHOW_NAME_SIZE) {
            String nameStr = StringUtils.join(objNames, separator);
            return ResManager.loadKDString("您好，{0}给您分配了{1}的盘点评估任务，请及时处理。", "ReviewObjectStartSuperEvalMsgService_3", "tdc-oatr-business",
                    new Object[]{operatorName, nameStr});
        } else {
            String nameStr = StringUtils.join(objNames.subList(0, MAX_SHOW_NAME_SIZE), separator);
            return ResManager.loadKDString("您好，{0}给您分配了{1}等{2}人的盘点评估任务，请及时处理。",
                    "ReviewObjectStartSuperEvalMsgService_4", "tdc-oatr-business", new Object[]{operatorName, nameStr, total});
        }
    }

    /**
     * Follows the same three-name rule as buildAssignMsgContent, but the template has no operator
     * placeholder.
     */
    private String buildUrgeMsgContent(List<String> objNames) {
        String separator = ResManager.loadKDString("、", "ReviewObjectStartSuperEvalMsgService_2",
                "tdc-oatr-business", new Object[0]);
        int total = objNames.size();
        if (total <= MAX_SHOW_NAME_SIZE) {
            String nameStr = StringUtils.join(objNames, separator);
            return ResManager.loadKDString("您好，{0}的盘点评估尚未处理，请及时处理。", "ReviewObjectStartSuperEvalMsgService_7", "tdc-oatr-business",
                    new Object[]{nameStr});
        } else {
            String nameStr = StringUtils.join(objNames.subList(0, MAX_SHOW_NAME_SIZE), separator);
            return ResManager.loadKDString("您好，{0}等{1}人的盘点评估尚未处理，请及时处理。", "ReviewObjectStartSuperEvalMsgService_8", "tdc-oatr-business",
                    new Object[]{nameStr, total});
        }
    }
}
