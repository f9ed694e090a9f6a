// Stand-in for the HR platform's data-access helper of one entity, backed by the shared in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    // Structured reads: only the selected properties plus id.

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, selectProperties, filters, null, 0);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return first(DataStore.query(entityName, selectProperties, byId(pk), null, 1));
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return first(DataStore.query(entityName, selectProperties, filters, null, 1));
    }

    // Whole-object reads.

    public DynamicObject queryOne(Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(DataStore.load(entityName, filters, null, 1));
    }

    /**
     * In this stub, selectProperties is ignored and whole objects are loaded. The platform instead
     * builds objects that hold only the listed properties, so code that passes here could still
     * read a property it never selected.
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters, null, 0);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.load(entityName, filters, orderBy, top);
    }

    /**
     * selectProperties is ignored here as well, and the whole object is found by id. The
     * platform's loadOne fills only the listed properties.
     */
    public DynamicObject loadOne(String selectProperties, Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        return first(DataStore.load(entityName, filters, null, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.load(entityName, filters, null, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityNumber, QFilter[] filters) {
        return DataStore.load(entityNumber, filters, null, 0);
    }

    // Flat reads: one row per record, or per entry row when an entry field is selected or filtered.

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.queryFlat(entityName, selectProperties, filters, orderBy, 0).stream()
                .map(this::flatObject).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return queryOriginalOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return first(queryOriginalArray(selectProperties, filters));
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return first(queryOriginalArray(selectProperties, byId(pk)));
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null, 0);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy, int limit) {
        return new DataSet(DataStore.queryFlat(entityName, fields, filters, orderBy, limit).stream().map(Row::new).toList());
    }

    public int count(String entityNumber, QFilter[] filters) {
        return DataStore.count(entityNumber, filters);
    }

    public boolean isExists(Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.count(entityName, filters) > 0;
    }

    // Writes: upserts by id.

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(entityName, object);
        }
    }

    public void save(DynamicObjectCollection objects) {
        save(objects.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject object) {
        DataStore.save(entityName, object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateDatas(DynamicObject[] objects) {
        save(objects);
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.deleteByFilter(entityName, filters);
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter("id", "=", DataStore.toLong(pk)).toArray();
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    private DynamicObject flatObject(Map<String, Object> row) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entityName));
        object.values().putAll(row);
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }
}
