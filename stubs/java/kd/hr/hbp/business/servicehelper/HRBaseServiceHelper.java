// Stand-in of the HR base platform's data service of one entity, over the host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.loadAll(entityName)) {
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The matching rows; the stand-in returns whole rows, whatever fields are selected. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public Object saveOne(DynamicObject object) {
        return Store.save(object);
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : loadDynamicObjectArray(filters)) {
            Store.delete(entityName, row.getPkValue());
        }
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    /** The matching rows as a collection; the stand-in returns whole rows. */
    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, java.util.Arrays.asList(loadDynamicObjectArray(filters)));
    }
}
