/*
 * Tests review-group lookups through ReviewGroupService and collaborator upkeep through
 * ReviewCollaboratorServiceImpl. The group helper builds and saves an oatr_reviewgroup whose entry
 * rows pair a collaborator user id with a colstatus code. Each test then checks either the
 * service's return value or records read back with TestData.get.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static kd.tdc.oatr.bussiness.TestData.create;
import static kd.tdc.oatr.bussiness.TestData.put;
import static kd.tdc.oatr.bussiness.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReviewGroupJobsTest {

    private final ReviewGroupService groupSvc = new ReviewGroupService();
    private final ReviewCollaboratorService colSvc = new ReviewCollaboratorServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    // group of an activity with (collaborator, colstatus) rows
    private static void group(long id, long activityId, Object... rows) {
        DynamicObject g = create("oatr_reviewgroup", id, "reviewactivity", activityId, "name", "G" + id);
        // The variadic rows are taken two at a time as collaborator and colstatus. An odd count
        // fails at rows[i + 1].
        for (int i = 0; i < rows.length; i += 2) {
            row(g, "entryentity", "collaborator", rows[i], "colstatus", rows[i + 1]);
        }
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(g);
    }

    @Test
    void j19_groupCollaboratorLookups() {
        group(10, 100, 501L, "1", 502L, "1");
        group(11, 100, 503L, "1");
        group(12, 100, 501L, "0");
        // Only groups 10 and 11 are requested. Each maps to its collaborator ids in entry order.
        assertEquals(Map.of(10L, List.of(501L, 502L), 11L, List.of(503L)), groupSvc.listReviewGroupCollaboratorMap(List.of(10L, 11L)));
        // User 501 is also in group 12 but with colstatus "0", so only group 10 is expected.
        DynamicObject[] rows = groupSvc.getReviewGroupByBosUser(100L, 501);
        assertEquals(1, rows.length);
        assertEquals(10L, rows[0].getLong("id"));
        assertEquals("G10", groupSvc.listReviewGroup(List.of(10L))[0].getString("name"));
    }

    @Test
    void j20_currentUserCollaboratesOnGroup() {
        group(10, 100, 501L, "1", 502L, "1");
        // Group 13 has no entry rows, so no user is a collaborator on it.
        group(13, 100);
        RequestContext.get().setCurrUserId(501L);
        assertTrue(groupSvc.hasPermCollaborator(10L));
        assertFalse(groupSvc.hasPermCollaborator(13L));
        // User 999 appears in no group, so even group 10 is denied.
        RequestContext.get().setCurrUserId(999L);
        assertFalse(groupSvc.hasPermCollaborator(10L));
    }

    @Test
    void j23_enabledDistinctCollaboratorsCounted() {
        put("oatr_reviewactivity", 100, "collaboratornum", 0);
        // Activity 100's enabled collaborators are user 1 (counted once across groups 10 and 11)
        // and user 3. User 2 is disabled and user 4 belongs to activity 101, so the count is 2.
        group(10, 100, 1L, "1", 2L, "0");
        group(11, 100, 1L, "1", 3L, "1");
        group(12, 101, 4L, "1");
        colSvc.updateActivityCollaboratorNum(100);
        assertEquals(2, TestData.get("oatr_reviewactivity", 100).getInt("collaboratornum"));
    }

    @Test
    void j24_emptyWorkFieldsFilledFromPrimaryAssignment() {
        // Employee 900 is linked to user 501, so the collaborator's current primary relation
        // supplies job 30 and admin org 10.
        IEmployeeService.EMP_USERS.put(900L, 501L);
        put("hrpi_empposorgrel", 1, "employee", 900L, "position", 20L, "adminorg", 10L, "job", 30L,
                "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0");
        DynamicObject g = create("oatr_reviewgroup", 10);
        // Position 77 is already set, and the relation's position 20 must not overwrite it. That
        // gives "77|30|10".
        DynamicObject r = row(g, "entryentity", "collaborator", 501L, "position", 77L);
        colSvc.fillWorkInfo(g.getDynamicObjectCollection("entryentity"));
        assertEquals("77|30|10", r.getLong("position.id") + "|" + r.getLong("job.id") + "|" + r.getLong("adminorg.id"));
    }
}
