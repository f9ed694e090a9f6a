// Stand-in for the sibling module's employee service: superiors and the employee/user link, set by tests.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

/**
 * Answers from the static EMP_USERS and SUPERIORS maps, which reset clears; employees without a
 * SUPERIORS entry are left out.
 */
public interface IEmployeeService {

    /** Test data: employee id -> user id. */
    Map<Long, Long> EMP_USERS = new ConcurrentHashMap<>();
    /** Test data: employee id -> direct superior employee ids, in order. */
    Map<Long, List<Long>> SUPERIORS = new ConcurrentHashMap<>();

    static IEmployeeService getInstance() {
        return Default.INSTANCE;
    }

    static void reset() {
        EMP_USERS.clear();
        SUPERIORS.clear();
    }

    Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> employeeIds);

    Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping);

    final class Default implements IEmployeeService {

        static final Default INSTANCE = new Default();

        @Override
        public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> employeeIds) {
            Map<Long, List<Map<String, Object>>> result = new HashMap<>();
            for (Long empId : employeeIds) {
                List<Long> superiors = empId == null ? null : SUPERIORS.get(empId);
                if (superiors == null) {
                    continue;
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Long superior : superiors) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("employee.id", superior);
                    rows.add(row);
                }
                result.put(empId, rows);
            }
            return result;
        }

        @Override
        public Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping) {
            Map<Long, Long> result = new LinkedHashMap<>();
            EMP_USERS.forEach((empId, userId) -> {
                // USER_BY_EMP matches by employee id and EMP_BY_USER by user id; any other mapping
                // gives an empty map.
                if (mapping == EmpUserMappingEnum.USER_BY_EMP && ids.contains(empId)) {
                    result.put(empId, userId);
                } else if (mapping == EmpUserMappingEnum.EMP_BY_USER && ids.contains(userId)) {
                    result.put(userId, empId);
                }
            });
            return result;
        }
    }
}
