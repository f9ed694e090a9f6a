// Start example: plays the host's part once. It stores a small data set, fires a change-effect event at the
// module's event plug-in, and prints the review object's error-message rows as the store then holds them.
package kd.bos.host;

import java.util.Collections;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.event.RecordEffectEventServicePlugin;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public class StartExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("admin");
        save("oatr_reviewactivity", 100L, "number", "RA-100", "name", "Review 2026");
        save("oatr_reviewobject", 200L, "reviewactivity", 100L, "employee", 900L,
                "reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
        save("chgevents", 1070L, "number", "1070");
        save("chgcategories", 1071L, "chgevent", 1070L);
        save("entitymetas", 1072L, "number", "hrpi_empposorgrel");
        DynamicObject record = create("hpfs_chgrecord", 300L, "chgcategory", 1071L);
        DynamicObject param = record.getDynamicObjectCollection("paramentry").addNew();
        param.set("paramchgentity", 1072L);
        param.set("paramdataafter_tag", "{\"employee\": 900, \"isprimary\": \"1\"}");
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);

        new RecordEffectEventServicePlugin().handleEvent(new EntityEvent(Collections.singletonList("300")));

        DynamicObject reviewObject = new HRBaseServiceHelper("oatr_reviewobject").loadOne(null, 200L);
        for (DynamicObject row : reviewObject.getDynamicObjectCollection("errormsgentry")) {
            System.out.println(row.getString("errormsgtype") + ": " + row.getString("errormsgcontent"));
        }
    }

    private static DynamicObject create(String entity, long id, Object... pairs) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        obj.set("id", id);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    private static void save(String entity, long id, Object... pairs) {
        new HRBaseServiceHelper(entity).saveOne(create(entity, id, pairs));
    }
}
