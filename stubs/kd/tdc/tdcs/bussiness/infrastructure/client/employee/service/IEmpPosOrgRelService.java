// Stand-in for the sibling module's assignment service: primary current hrpi_empposorgrel row per employee, from the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Adds employee to the selection if it is missing, and keeps the first primary, current, undeleted
 * row per employee; no ids give an empty map.
 */
public interface IEmpPosOrgRelService {

    static IEmpPosOrgRelService getInstance() {
        return (selectProps, employeeIds) -> {
            Map<Long, DynamicObject> result = new HashMap<>();
            if (employeeIds == null || employeeIds.isEmpty()) {
                return result;
            }
            String select = ("," + selectProps + ",").contains(",employee,") ? selectProps : selectProps + ",employee";
            DynamicObject[] rows = new HRBaseServiceHelper("hrpi_empposorgrel").query(select, new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", "1"),
                new QFilter("iscurrentdata", "=", "1"), new QFilter("isdeleted", "=", "0")});
            for (DynamicObject row : rows) {
                result.putIfAbsent(row.getLong("employee.id"), row);
            }
            return result;
        };
    }

    Map<Long, DynamicObject> getAssignmentIsPrimary(String selectProps, List<Long> employeeIds);
}
