// Stand-in for the sibling module's employee/user mapping direction.
package kd.tdc.tdcs.enums.common;

public enum EmpUserMappingEnum {
    /** employee id -> user id */
    USER_BY_EMP,
    /** user id -> employee id */
    EMP_BY_USER
}
