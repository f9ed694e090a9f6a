/*
 * Checks the notification senders against recording stubs. The tested services run on rows seeded
 * in the in-memory TestData store, and the assertions read back what MessageCenter and
 * IMessageService captured. setUp seeds activity 100 and employees 901 and 902, but maps only
 * employee 901 to a user (4001). So in these tests an evaluator message can reach only user 4001.
 * The objs helper stores review objects for evaluator 901 plus one for 902, and assertOneMessage
 * then proves that the 902 object produced no message.
 */
package kd.tdc.oatr.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.MessageCenter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;

class MessageJobsTest {

    /**
     * Every evaluator message is expected to link here; its activityId and personId match activity
     * 100 and evaluator 901 seeded in setUp.
     */
    private static final String URL = "http://localhost:8080/ierp?formId=oatr_superiorevalaggre&activityId=100&personId=901";
    private final ReviewObjectStartSuperEvalMsgService evalMsg = new ReviewObjectStartSuperEvalMsgService();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The operator name 王五 is the one the expected message texts quote.
        RequestContext.get().setUserName("王五");
        TestData.put("oatr_reviewactivity", 100L, "name", "2024盘点");
        TestData.put("hrpi_employee", 901L, "name", "孙八");
        TestData.put("hrpi_employee", 902L, "name", "周九");
        // Only 901 gets a user; 902 is left unmapped, so its objects have no receiver.
        IEmployeeService.EMP_USERS.put(901L, 4001L);
    }

    @Test
    void j75_sessionNoticeReachesMappedParticipants() {
        DynamicObject session = TestData.create("oatr_calibratesession", 5L, "name", "Q2校准");
        // Session 5 has two participants, 900 and 901.
        TestData.row(session, "participants", "fbasedataid", 900L);
        TestData.row(session, "participants", "fbasedataid", 901L);
        IEmployeeService.EMP_USERS.put(900L, 4000L);
        // This overrides setUp's 4001: a user id of 0 is not sent to, so the expected receivers
        // hold only 4000.
        IEmployeeService.EMP_USERS.put(901L, 0L);
        // Session 6 has no participant rows; the expected list holding a single message for
        // session 5 shows it sends nothing.
        DynamicObject empty = TestData.create("oatr_calibratesession", 6L, "name", "空");
        new CalibrateSessionNoticeMsgService().sendNotice(new DynamicObject[]{session, empty});
        assertEquals(List.of(new IMessageService.Message(5L, "oatr_session_notice", List.of(4000L), null)), IMessageService.SENT);
    }

    /** Stored review objects of activity 100 with evaluator 901, plus one of evaluator 902 (no user). */
    private DynamicObject[] objs(String... names) {
        // The array has one slot more than names. For example, objs("张三", "李四") stores employees
        // 1000–1002 and objects 1–3, the last one named 王二 with evaluator 902.
        DynamicObject[] result = new DynamicObject[names.length + 1];
        for (int i = 0; i <= names.length; i++) {
            TestData.put("hrpi_employee", 1000L + i, "name", i < names.length ? names[i] : "王二");
            TestData.put("oatr_reviewobject", 1L + i, "reviewactivity", 100L, "employee", 1000L + i,
                    "superevalemp", i < names.length ? 901L : 902L);
            result[i] = TestData.get("oatr_reviewobject", 1L + i);
        }
        return result;
    }

    /**
     * Compares the whole sent list with one message to user 4001, so a message for evaluator 902
     * or a duplicate fails it. The arguments follow the MessageCenter.Message constructor order,
     * with 0L and the two nulls fixed.
     */
    private static void assertOneMessage(String title, String content, String url, String tag) {
        assertEquals(List.of(new MessageCenter.Message(title, content, url, 0L, List.of(4001L), tag, null, null)),
                MessageCenter.getSentMessages());
    }

    @Test
    void j76_startEvalNoticeNamesObjectsAndOperator() {
        // Both named objects belong to evaluator 901; the content names them and the operator 王五.
        evalMsg.sendStartSuperEvalMsg(objs("张三", "李四"));
        assertOneMessage("2024盘点的盘点评估待处理", "您好，王五给您分配了张三、李四的盘点评估任务，请及时处理。", URL, "启动盘点评估通知");
    }

    @Test
    void j76_changeEvaluatorOverThreeNamesShowsCount() {
        // Five names for 901 exceed the three that are listed, so the content shows A, B, C and
        // the count 5; the object of evaluator 902 is not counted.
        evalMsg.sendChangeEvaluatorMsg(objs("A", "B", "C", "D", "E"));
        assertOneMessage("2024盘点的盘点评估待处理", "您好，王五给您分配了A、B、C等5人的盘点评估任务，请及时处理。", URL, "启动盘点评估通知");
    }

    @Test
    void j77_urgeNoticeNamesObjects() {
        // The urge content names the objects but not the operator.
        evalMsg.sendUrgeEvalMsg(objs("张三", "李四"));
        assertOneMessage("2024盘点的盘点评估催办通知", "您好，张三、李四的盘点评估尚未处理，请及时处理。", URL, "催办盘点评估通知");
    }

    @Test
    void j78_transferNoticeGoesToNewEvaluator() {
        // The title lists the first three objects and the count 4, while the content greets 孙八,
        // the name of employee 901, who receives it.
        evalMsg.sendTransferMsg(objs("张三", "李四", "赵六", "钱七"));
        assertOneMessage("张三、李四、赵六等4人盘点评估转交通知", "孙八你好，王五转交了盘点评估任务给你，请及时处理。", URL, "盘点评估转交通知");
    }

    /**
     * The old group has 11 and 13 active and 12 inactive; the new group has 12, 13 and 14 active.
     * Users 12 and 14 become active and get the begin message, 11 is dropped and gets the stop
     * message, and 13 is unchanged and gets nothing. Begin receivers are compared as a set because
     * their order is not asserted.
     */
    private static void assertCollaboratorMessages() {
        List<MessageCenter.Message> sent = MessageCenter.getSentMessages();
        assertEquals(2, sent.size());
        MessageCenter.Message begin = sent.get(0);
        assertEquals(List.of("盘点活动协作通知", "盘点活动协作通知", "王五向你分配了2024盘点中一组的协作工作"),
                List.of(begin.title(), begin.tag(), begin.content()));
        assertEquals(Set.of(12L, 14L), new HashSet<>(begin.receiverUserIds()));
        assertNull(begin.contentUrl());
        assertEquals(new MessageCenter.Message("盘点活动协作停止通知", "王五停止了你对于2024盘点中一组的协作工作", null, 0L,
                List.of(11L), "盘点活动协作停止通知", null, null), sent.get(1));
    }

    @Test
    void j79_collaboratorsToldOfBeganAndStopped() {
        // old and now share id 10, but only old is saved, so the stored group 10 is the before
        // state.
        DynamicObject old = TestData.create("oatr_reviewgroup", 10L, "name", "一组", "reviewactivity", 100L);
        DynamicObject now = TestData.create("oatr_reviewgroup", 10L, "name", "一组", "reviewactivity", 100L);
        for (long u = 11L; u <= 14L; u++) {
            TestData.put("users", u, "name", "U" + u);
        }
        TestData.row(old, "entryentity", "collaborator", 11L, "colstatus", "1");
        TestData.row(old, "entryentity", "collaborator", 12L, "colstatus", "0");
        TestData.row(old, "entryentity", "collaborator", 13L, "colstatus", "1");
        TestData.row(now, "entryentity", "collaborator", 12L, "colstatus", "1");
        TestData.row(now, "entryentity", "collaborator", 13L, "colstatus", "1");
        TestData.row(now, "entryentity", "collaborator", 14L, "colstatus", "1");
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(old);
        ReviewActivityApplicationService raas = new ReviewActivityApplicationService();
        // The one-argument form compares with the stored group 10.
        raas.sendMsgNotifyCollaborator(new DynamicObject[]{now});
        assertCollaboratorMessages();
        MessageCenter.clear();
        // An empty old-group array sends no message at all, rather than treating every
        // collaborator as new.
        raas.sendMsgNotifyCollaborator(new DynamicObject[]{now}, new DynamicObject[0]);
        assertTrue(MessageCenter.getSentMessages().isEmpty());
        // Passing the stored group explicitly gives the same two messages as the one-argument
        // call.
        raas.sendMsgNotifyCollaborator(new DynamicObject[]{now}, new DynamicObject[]{TestData.get("oatr_reviewgroup", 10L)});
        assertCollaboratorMessages();
    }
}
