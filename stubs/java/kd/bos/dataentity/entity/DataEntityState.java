// Stand-in of the platform's data entity state: whether the object came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private final java.util.Set<kd.bos.dataentity.metadata.IDataEntityProperty> bizChanged = new java.util.LinkedHashSet<>();

    /** The properties a user changed since the data was bound or saved. */
    public java.util.Set<kd.bos.dataentity.metadata.IDataEntityProperty> getBizChangedProperties() {
        return bizChanged;
    }
}
