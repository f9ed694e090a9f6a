package kd.tdc.oatr.bussiness;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 测试数据：清空内存实体库，按 (字段, 值, ...) 存入记录。
 */
public final class TestData {

    private TestData() {
    }

    /** Empties the store and makes user 1 ("admin") the current user. */
    public static void reset() {
        DataStore.clear();
        kd.bos.message.MessageCenter.clear();
        kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService.SENT.clear();
        kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService.reset();
        kd.bos.servicehelper.permission.PermissionServiceHelper.reset();
        kd.hr.hbp.business.servicehelper.HRMServiceHelper.reset();
        kd.hr.hbp.business.service.diff.HRPlugInProxyFactory.reset();
        kd.tdc.tdcs.bussiness.application.service.ReviewResultApplicationService.ROWS.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("admin");
    }

    /** A new, unsaved object of the entity with the given id and field pairs. */
    public static DynamicObject create(String entity, long id, Object... pairs) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        obj.set("id", id);
        return fill(obj, pairs);
    }

    /** Stores a record of the entity with the given id and field pairs. */
    public static DynamicObject put(String entity, long id, Object... pairs) {
        DynamicObject obj = create(entity, id, pairs);
        new HRBaseServiceHelper(entity).saveOne(obj);
        return obj;
    }

    /** Adds a row to an entry of an object (save the object afterwards). */
    public static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), pairs);
    }

    /** The stored record, whole. */
    public static DynamicObject get(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadOne(null, id);
    }

    private static DynamicObject fill(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }
}
