// Stand-in of the platform's entry property: a collection of rows of its item type.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {

    private EntryType itemType;

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }
}
