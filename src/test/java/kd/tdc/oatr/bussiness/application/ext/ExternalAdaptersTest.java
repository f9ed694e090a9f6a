/*
 * Tests the adapters to platform and remote services: admin-org lookups, sub-org queries through
 * HRMServiceHelper, user data permissions, permitted orgs, extension plugins, talent-file queries
 * and InvokeHandler. The helper failing replaces a registered remote service with one that throws,
 * so tests can check whether an adapter turns a failure into a KDBizException or into an empty
 * grant. setUp resets the store and sets user 501 as current, which the permitted-org tests rely
 * on when they call setPermOrgs for 501.
 */
package kd.tdc.oatr.bussiness.application.ext;

import static kd.tdc.oatr.bussiness.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.AddReviewObjValidateEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IReviewObjectTalentFileExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.QueryTalentFileQFilterEventArgs;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewEmployeeQueryService;
import kd.tdc.oatr.bussiness.dto.InvokeHandler;
import kd.tdc.oatr.bussiness.dto.InvokeParam;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExternalAdaptersTest {

    @BeforeEach
    void setUp() {
        reset();
        RequestContext.get().setCurrUserId(501L);
    }

    /**
     * Ids keep the array order, so the list assertions check order as well as membership.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static void failing(String key) {
        // Services are keyed by app, cloud, interface and method joined with slashes. The
        // replacement ignores its argument and always throws.
        HRMServiceHelper.SERVICES.put(key, p -> {
            throw new IllegalStateException("down");
        });
    }

    @Test
    void j86_currentAdminOrgRecordsByStructNumberOrId() {
        put("haos_adminorgdetail", 1L, "structnumber", "A", "iscurrentversion", "1");
        put("haos_adminorgdetail", 2L, "structnumber", "B", "iscurrentversion", "1");
        put("haos_adminorgdetail", 3L, "structnumber", "A", "iscurrentversion", "0");
        put("haos_adminorgdetail", 4L, "structnumber", "C", "iscurrentversion", "1");

        // Only current-version rows are returned. Structure numbers A and B give rows 1 and 2. Row
        // 3 is an old version of A, and row 4 is current but C, so neither appears. The lookup by
        // id likewise drops the non-current row 3.
        assertEquals(List.of(1L, 2L), ids(AdminOrgQueryService.getAdminorgInfos(List.of("A", "B"))));
        assertEquals(List.of(1L), ids(AdminOrgQueryService.getAdminstructInfos(List.of(1L, 3L))));
    }

    @Test
    void j87_subOrgsFromRemoteService() {
        put("haos_adminorgdetail", 20L, "structlongnumber", "A", "iscurrentversion", "1");
        put("haos_adminorgdetail", 21L, "structlongnumber", "A!B", "iscurrentversion", "1");
        put("haos_adminorgdetail", 22L, "structlongnumber", "A!B!C", "iscurrentversion", "1");
        put("haos_adminorgdetail", 23L, "structlongnumber", "X", "iscurrentversion", "1");

        List<Map<String, Object>> subs = new AdminorgExternalService().batchGetAllSubOrg(List.of(20L), new Date());
        // The sub-orgs of org 20 (long number "A") are 21 "A!B" and 22 "A!B!C". The list includes
        // neither 20 itself nor the unrelated 23 "X".
        assertEquals(List.of(21L, 22L), subs.stream().map(m -> m.get("orgId")).collect(Collectors.toList()));
    }

    @Test
    void j87_remoteFailureBecomesBizException() {
        failing("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService/querySubOrgToList");
        KDBizException e = assertThrows(KDBizException.class,
                () -> new AdminorgExternalService().batchGetAllSubOrg(List.of(20L), new Date()));
        assertEquals("获取下级行政组织异常", e.getMessage());
    }

    @Test
    void j88_permissionMapPerUser() {
        put("oatr_reviewobject", 100L);
        put("oatr_reviewobject", 101L);
        PermissionServiceHelper.setDataRule(8L, "oatr_reviewobject", "47150e89000000ac", () -> new QFilter("id", "=", 100L));
        HRCSDataPermissionService service = new HRCSDataPermissionService();

        Map<Long, Map<Long, Boolean>> result = service.listUserPermissionData(Set.of(7L, 8L), List.of(100L, 101L));

        // User 7 has no rule, so both objects are permitted and getDataRule returns null. User 8's
        // rule admits id 100 only, so 101 maps to false.
        assertEquals(Map.of(7L, Map.of(100L, true, 101L, true), 8L, Map.of(100L, true, 101L, false)), result);
        assertNull(service.getDataRule(7L));
        assertEquals("id", service.getDataRule(8L).getProperty());
    }

    @Test
    void j89_permittedOrgsOfCurrentUser() {
        PermissionServiceHelper.setPermOrgs(501L, List.of(1L, 2L));
        PermissionExternalService service = new PermissionExternalService();

        HasPermOrgResult orgs = service.getAllPermOrgs("oatr_reviewobject", "47150e89000000ac");
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(List.of(1L, 2L), orgs.getHasPermOrgs());
        assertEquals(List.of(1L, 2L), service.getUserAdminOrgs("oatr_reviewobject", "47150e89000000ac", "adminorg", null).getOrgIds());
        PermissionServiceHelper.setDataRule(501L, "oatr_reviewobject", "47150e89000000ac", () -> new QFilter("id", "=", 7L));
        assertEquals(7L, service.getDataRuleForBdProp("oatr_reviewobject", "adminorg", "47150e89000000ac").getValue());
    }

    @Test
    void j89_failingAdminOrgServiceGrantsNoOrg() {
        PermissionServiceHelper.setPermOrgs(501L, List.of(1L, 2L));
        failing("hrmp/hrcs/IHRCSBizDataPermissionService/getUserAdminOrgs");
        // A failing admin-org service yields a result with no orgs and without the all-org flag
        // instead of throwing.
        AuthorizedOrgResult result = new PermissionExternalService().getUserAdminOrgs("oatr_reviewobject", "p", "adminorg", null);
        assertFalse(result.isHasAllOrgPerm());
        assertEquals(List.of(), result.getOrgIds());
    }

    /**
     * Registers one plugin that records the parameters it was given, appends an id = 2 filter, and
     * adds error "x" for talent file 5. The returned map lets a test inspect the parameters
     * afterwards.
     */
    private static Map<String, Object> registerPlugin() {
        Map<String, Object> seen = new HashMap<>();
        HRPlugInProxyFactory.register(IReviewObjectTalentFileExtPlugin.class, new IReviewObjectTalentFileExtPlugin() {
            @Override
            public void onSetQueryTalentFileQFilter(QueryTalentFileQFilterEventArgs args) {
                seen.putAll(args.getParams());
                args.getQFilters().add(new QFilter("id", "=", 2L));
            }

            @Override
            public void onAddReviewObjValidate(AddReviewObjValidateEventArgs args) {
                args.getErrInfoMap().computeIfAbsent(5L, k -> new ArrayList<>()).add("x");
            }
        });
        return seen;
    }

    @Test
    void j90_pluginSeesParamsAndAppendsFilter() {
        Map<String, Object> seen = registerPlugin();
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("id", "=", 1L)));

        new OatrPluginExternalService().setQueryTalentFileFilter("addObject", 100L, filters);

        // Parameter values reach the plugin as strings, so activity 100 arrives as "100". The
        // plugin's filter is appended after the caller's own filter.
        assertEquals(Map.of("activityId", "100", "source", "addObject"), seen);
        assertEquals(List.of(1L, 2L), filters.stream().map(QFilter::getValue).collect(Collectors.toList()));
    }

    @Test
    void j91_pluginRejectsTalentFile() {
        registerPlugin();
        Map<Long, List<String>> errors = new HashMap<>();

        // Errors go into the map the caller supplies; the plugin's entry for talent file 5 is the
        // only one.
        new OatrPluginExternalService().addReviewObjExternalValidate(new DynamicObject[0], Map.of(5L, "T5"), null, errors);

        assertEquals(Map.of(5L, List.of("x")), errors);
    }

    @Test
    void j92_talentFilesWithActivePrimaryAssignmentAndOrgInfo() {
        put("assignments", 600L, "isprimary", "1", "assignmentstatus", "1", "isdeleted", "0");
        put("hrpi_empposorgrel", 700L, "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0");
        put("tdcs_talentfile", 5L, "assignment", 600L, "empposrel", 700L, "datastatus", "1", "org", 1L, "affiliateadminorg", 10L);
        put("tdcs_talentfile", 6L, "assignment", 600L, "empposrel", 700L, "datastatus", "0", "org", 1L);

        // File 6 has data status "0" and is left out of listTalentFile. The org-info query still
        // returns it, without an adminorg key because none was stored for it.
        assertEquals(List.of(5L), ids(new TalentFileQueryService().listTalentFile(List.of(5L, 6L))));
        assertEquals(Map.of(5L, Map.of("org", 1L, "adminorg", 10L), 6L, Map.of("org", 1L)),
                ReviewEmployeeQueryService.queryTalentFileOrgInfo(List.of(5L, 6L)));
    }

    @Test
    void j93_invokeServiceReturnsRemoteResultOrWrapsFailure() {
        put("jobs", 3030L, "boid", 30L, "iscurrentversion", "0", "datastatus", "1");
        InvokeHandler<HrApiResponse<List<Map<String, Object>>>> handler = InvokeHandler.getInstance();

        // The remote job query is answered from the stored jobs row 3030, whose boid and id come
        // back as a single map.
        HrApiResponse<List<Map<String, Object>>> response = handler.invokeService(
                new InvokeParam("hrmp", "hbjm", "IHBJMJobService", "queryJobHisInfoByBoIdToMap"), List.of(30L), new Date());
        assertEquals(List.of(Map.of("boid", 30L, "id", 3030L)), response.getData());

        failing("hrmp/hbjm/IHBJMJobService/queryJobHisInfoByBoIdToMap");
        KDBizException e = assertThrows(KDBizException.class, () -> handler.invokeService(
                new InvokeParam("hrmp", "hbjm", "IHBJMJobService", "queryJobHisInfoByBoIdToMap"), List.of(30L), new Date()));
        assertEquals("调用组织微服务失败。", e.getMessage());
    }
}
