// Stand-in of the platform's list data provider: one page of the stored rows of the listed entity
// that pass the list's filters, as query rows of their own type (the entity's properties).
package kd.bos.mvc.list;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private QFilter[] filters;

    /** Set by the list before it reads its rows. */
    public void setQuery(String entityId, QFilter[] filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityId);
        type.getProperties().addAll(EntityMetadataCache.getDataEntityType(entityId).getProperties());
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        List<DynamicObject> stored = Store.loadAll(entityId);
        stored.removeIf(row -> !QFilter.testAll(filters, row));
        for (DynamicObject row : stored.subList(Math.min(start, stored.size()), Math.min(start + limit, stored.size()))) {
            DynamicObject copy = rows.addNew();
            for (IDataEntityProperty property : type.getProperties()) {
                copy.set(property.getName(), row.get(property.getName()));
            }
        }
        return rows;
    }
}
