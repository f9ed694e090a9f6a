/*
 * Tests the form-side logic of the online calibration page: precondition error codes, the
 * first-error message, per-card checks, saving cards into records and recommendation tables,
 * header labels and the failure dialog. setUp binds the plugin to a ListView whose show parameter
 * carries activity 100 and session "5", and both values are read back by the service. card builds
 * the PersonCardInfo inputs the service consumes, and person seeds the review objects and
 * calibration records those cards point to. Tests that change the current user or the stored
 * activity status do so step by step, because each assertion depends on the state left by the
 * previous step.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OnlineCalibrationFormJobsTest {

    private final OnlineCalibrationFormService service = new OnlineCalibrationFormService();
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();
    private final ListView view = new ListView();

    @BeforeEach
    void setUp() {
        TestData.reset();
        plugin.setView(view);
        view.getFormShowParameter().setCustomParam("activityId", 100L);
        view.getFormShowParameter().setCustomParam("calSessionId", "5");
    }

    /**
     * A non-null after card gives the card a calibrate path and marks it calibrated; a null one
     * leaves the card uncalibrated with no path.
     */
    static PersonCardInfo card(String number, String name, String after, String reason) {
        PersonCardInfo c = new PersonCardInfo();
        c.setPersonNumber(number);
        c.setPersonName(name);
        if (after != null) {
            CalibratePath path = new CalibratePath();
            path.setAfterCard(after);
            c.setCalibratePath(path);
            c.setCalibrated(true);
        }
        c.setReason(reason);
        return c;
    }

    // review object (activity 100) of the employee plus its record in session 5
    static void person(long emp, long obj) {
        // An obj of 0 stores no review object, while the record still refers to object 0; j37 uses
        // this for a person whose review object no longer exists.
        if (obj > 0) {
            TestData.put("oatr_reviewobject", obj, "reviewactivity", 100L, "employee", emp);
        }
        // The record id is emp + 1000, so employee 900 maps to record 1900. The data rule in j37
        // and the lookup in j38 both depend on this id.
        TestData.put("oatr_onlinecalibration", emp + 1000, "calibratesession", 5L, "employee", emp, "reviewobject", obj, "reviewactivity", 100L);
    }

    @Test
    void j35_preconditionsOfThePage() {
        TestData.put("oatr_reviewactivity", 100L, "activitystatus", ActivityStatusEnum.GOING.getCode());
        DynamicObject s = TestData.create("oatr_calibratesession", 5L, "reviewactivity", 100L, "calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
        TestData.row(s, "organizers", "fbasedataid", 501L);
        new HRBaseServiceHelper("oatr_calibratesession").saveOne(s);
        view.getFormShowParameter().setCustomParam("collaboration_flag", "1");
        // Steps: organizer 501 gets no errors; user 999 is not an organizer and gets
        // organizerError; a waiting activity adds activityStatusError; session 6 is not stored, so
        // sessionEmptyError follows that error; activity 101 is not stored, so only
        // activityEmptyError is returned and the other checks are skipped.
        RequestContext.get().setCurrUserId(501L);
        assertEquals(List.of(), service.validateCalibrate(plugin));
        RequestContext.get().setCurrUserId(999L);
        assertEquals(List.of("organizerError"), service.validateCalibrate(plugin));
        RequestContext.get().setCurrUserId(501L);
        TestData.put("oatr_reviewactivity", 100L, "activitystatus", ActivityStatusEnum.WAIT_START.getCode());
        assertEquals(List.of("activityStatusError"), service.validateCalibrate(plugin));
        view.getFormShowParameter().setCustomParam("calSessionId", 6L);
        assertEquals(List.of("activityStatusError", "sessionEmptyError"), service.validateCalibrate(plugin));
        view.getFormShowParameter().setCustomParam("activityId", 101L);
        assertEquals(List.of("activityEmptyError"), service.validateCalibrate(plugin));
    }

    @Test
    void j36_firstErrorShown() {
        // talentMapError alone shows nothing. From the second list only the first code becomes a
        // notification, with the operation name put into the text, so the view holds exactly one
        // message.
        service.showCalibrateErrorMsg(List.of("talentMapError"), "保存", plugin);
        service.showCalibrateErrorMsg(List.of("organizerError", "activityStatusError"), "保存", plugin);
        assertEquals(List.of("只有活动管理员及校准会组织者可操作保存。"), view.getErrorNotifications());
    }

    @Test
    void j37_failingCardsRemovedWithMessages() {
        person(900, 7);
        person(901, 0);
        person(902, 9);
        // the rule admits 902's row in another session only
        TestData.put("oatr_onlinecalibration", 2902L, "calibratesession", 6L, "employee", 902L);
        // User 1's rule admits records 1900 and 2902. Record 1900 belongs to employee 900, which
        // passes. Record 2902 is employee 902's record in session 6, so 902's session-5 record
        // 1902 is not admitted and is rejected for permission.
        PermissionServiceHelper.setDataRule(1L, "oatr_onlinecalibration", "4715a0df000000ac", () -> new QFilter("id", "in", List.of(1900L, 2902L)));
        // A mutable HashMap is needed because the service removes the failing cards from the map
        // it is given; only "900" is expected to remain.
        Map<String, PersonCardInfo> cards = new HashMap<>(Map.of("900", card("E001", "张三", "Top(1)", ""),
                "901", card("E002", "李四", null, null), "902", card("E003", "王五", null, null)));
        Map<String, String> msgs = service.validateCalibratePerson(cards, plugin);
        assertEquals(Map.of("901", "E002李四盘点对象已不存在，无法继续操作。",
                "902", "你没有“修改”、“在线校准”的数据规则权限，请联系管理员。"), msgs);
        assertEquals(List.of("900"), List.copyOf(cards.keySet()));
    }

    @Test
    void j37_overlongResultOrReasonGivesMessage() {
        person(903, 3);
        person(904, 4);
        person(905, 5);
        String longText = "x".repeat(256);
        // 903's result has 130 characters before "(1)", above the 120-character limit. 904's
        // reason has 256 characters, above 255. 905 has the same overlong reason but no after card
        // and gets no entry.
        Map<String, PersonCardInfo> cards = Map.of("903", card("E3", "A", longText.substring(0, 130) + "(1)", ""),
                "904", card("E4", "B", "Top(1)", longText), "905", card("E5", "C", null, longText));
        assertEquals(Map.of("903", "字段“校准结果”输入长度超出限定范围[0,120]。", "904", "字段“校准原因”输入长度超出限定范围[0,255]。"),
                service.validatePerson(cards, plugin));
    }

    @Test
    void j38_cardsSavedToRecordsAndRecommendations() {
        RequestContext.get().setCurrUserId(501L);
        person(900, 7);
        // The echelon and pool rows stored here for review object 7 are gone after the save,
        // replaced by the card's targets 70 and 60, so one row of each is expected.
        TestData.put("oatr_toechelon", 550L, "reviewactivity", 100L, "reviewobject", 7L, "echelontarget", 1L);
        TestData.put("oatr_topool", 600L, "reviewactivity", 100L, "reviewobject", 7L, "talentpool", 1L);
        DynamicObject group = TestData.create("oatr_reviewgroup", 30L, "reviewactivity", 100L);
        // An active collaborator 501 on a group of activity 100 accounts for the one
        // business-data-list row counted for user 501 and that activity.
        TestData.row(group, "entryentity", "collaborator", 501L, "colstatus", "1");
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(group);
        PersonCardInfo c = card("E001", "张三", "Top(1)", "");
        TalentPoolInfo pool = new TalentPoolInfo();
        pool.setId(60L);
        pool.setReason("r");
        pool.setRecommendUserId(501L);
        c.setTalentPools(List.of(pool));
        EchelonInfo ech = new EchelonInfo();
        ech.setTargetId(70L);
        ech.setReadyId(71L);
        ech.setReferrerId(72L);
        ech.setSourceId(73L);
        ech.setReason("x");
        c.setEchelonInfos(List.of(ech));
        Map<String, PersonCardInfo> cards = Map.of("900", c);
        service.updateCalibrationInfo(cards, plugin);
        DynamicObject r = TestData.get("oatr_onlinecalibration", 1900L);
        // The after card "Top(1)" is stored with its parenthesised number moved to the front and
        // joined by a hyphen, giving "1-Top".
        assertEquals("1-Top", r.getString("calibrateresult"));
        assertEquals("", r.getString("calibratereason"));
        assertEquals(501L, r.getLong("modifier.id"));
        assertNotNull(r.getDate("modifytime"));
        DynamicObject p = r.getDynamicObjectCollection("topool_entry").get(0);
        assertEquals(List.of(60L, 501L), List.of(p.getLong("talentpool.id"), p.getLong("recommenduser.id")));
        assertEquals("r", p.getString("reason"));
        DynamicObject e = r.getDynamicObjectCollection("toechelon_entry").get(0);
        assertEquals(List.of(70L, 71L, 72L, 73L), List.of(e.getLong("echelontarget.id"), e.getLong("echelonready.id"),
                e.getLong("echelonreferrer.id"), e.getLong("echelonsource.id")));
        assertEquals("x", e.getString("echelonreason"));
        DynamicObject[] echelons = DataStore.load("oatr_toechelon", null, null, 0);
        assertEquals(1, echelons.length);
        assertEquals(70L, echelons[0].getLong("echelontarget.id"));
        DynamicObject[] pools = DataStore.load("oatr_topool", null, null, 0);
        assertEquals(1, pools.length);
        assertEquals(60L, pools[0].getLong("talentpool.id"));
        assertEquals(1, DataStore.count("oatr_businessdatalist", new QFilter("user", "=", 501L).and(new QFilter("reviewactivity", "=", 100L)).toArray()));
        // The card's record lives in session 5, so updating it for session 6 returns "deleted" and
        // not a success result.
        assertEquals("deleted", new OnlineCalibrationApplicationService().updateOnlineCalibrateResult(6L, cards));
    }

    @Test
    void j44_headerLabelsFilled() {
        TestData.put("reviewtypes", 40L, "name", "年度");
        TestData.put("oatr_reviewactivity", 100L, "number", "A-001", "name", "2024盘点", "reviewtype", 40L,
                "activitystatus", ActivityStatusEnum.GOING.getCode());
        TestData.put("oatr_calibratesession", 5L, "name", "Q2校准", "calibratepersonnum", 3);
        // adjustnum counts records whose result differs from the before value. Record 91 (A to B)
        // counts and 92 (A to A) does not, giving "1". calibratepersonnum is read from the
        // session's stored 3 and not counted from records.
        TestData.put("oatr_onlinecalibration", 91L, "calibratesession", 5L, "calibratebefore", "A", "calibrateresult", "B");
        TestData.put("oatr_onlinecalibration", 92L, "calibratesession", 5L, "calibratebefore", "A", "calibrateresult", "A");
        service.setReviewActivityInfo(plugin);
        Map<String, String> labels = new LinkedHashMap<>();
        for (String key : List.of("name", "number", "type", "activity", "status", "calibratepersonnum", "adjustnum")) {
            labels.put(key, view.<Label>getControl(key).getText());
        }
        assertEquals(Map.of("name", "Q2校准", "number", "A-001", "type", "年度", "activity", "2024盘点", "status", "进行中",
                "calibratepersonnum", "3", "adjustnum", "1"), labels);
    }

    @Test
    void j45_failuresOpenOperationResult() {
        Map<String, String> msgs = new LinkedHashMap<>();
        for (int i = 1; i <= 6; i++) {
            msgs.put(String.valueOf(i), "m" + i);
        }
        // Six messages set hasMore true and a title giving the count. The full message text is
        // also kept in the page cache under "operationresult", so m6 can be read back from it.
        service.showValidateResult(msgs, plugin);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_operationresult", shown.getFormId());
        assertEquals("出错提示", shown.getCaption());
        assertEquals(Map.of("operateName", "保存", "errorMsg", new ArrayList<>(msgs.values()), "hasMore", true,
                "title", "6人的校准结果保存失败。"), shown.getCustomParams());
        assertTrue(plugin.getPageCache().get("operationresult").contains("m6"));
    }
}
