// Host: the data model of a page; a changed value fires the plug-ins' propertyChanged.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class Model implements IDataModel {

    private final Page page;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;

    Model(Page page, MainEntityType type) {
        this.page = page;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        changed = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, so the same object as getDataEntity()
     * comes back either way, whereas on the platform passing true asks for the data entity with
     * its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.getAllFields().containsKey(name) ? type.getAllFields().get(name)
            : type.getProperties().get(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject rowData = getEntryRowEntity(entry, row);
        return rowData == null ? null : rowData.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (!same(old, now)) {
            changed = true;
            target.getDataEntityState().getBizChangedProperties().add(target.getDataEntityType().getProperties().get(name));
            page.fire(plugin -> plugin.propertyChanged(new PropertyChangedArgs(target.getDataEntityType()
                .getProperties().get(name), new ChangeData[]{new ChangeData(row, target, old, now)})));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) == 0 ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        changed = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        changed = true;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            clearBizChanged(data);
        }
    }

    /**
     * Empty in this stub, so nothing is written anywhere, unlike the platform, where this call
     * stores the model's current data in the page cache.
     */
    @Override
    public void updateCache() {
    }

    /** The entry that holds the field, or null for a head field. */
    private String entryOf(String name) {
        if (type.getProperties().containsKey(name) || name.contains(".")) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperties().containsKey(name)) {
                return property.getName();
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(String.valueOf(((DynamicObject) a).getPkValue()),
                String.valueOf(((DynamicObject) b).getPkValue()));
        }
        return Objects.equals(a, b);
    }

    /** A parameter page's model for a parameter page, else a plain one. */
    static Model of(Page page, MainEntityType type) {
        return page.getFormShowParameter() instanceof kd.bos.parameter.ParameterShowParameter
            ? new ParameterModel(page, type) : new Model(page, type);
    }

    private static void clearBizChanged(DynamicObject object) {
        object.getDataEntityState().getBizChangedProperties().clear();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                object.getDynamicObjectCollection(property.getName()).forEach(Model::clearBizChanged);
            }
        }
    }

    /** The platform describes the changed fields; the host keeps only whether something changed. */
    @Override
    public String getChangeDesc() {
        return changed ? "" : null;
    }
}
