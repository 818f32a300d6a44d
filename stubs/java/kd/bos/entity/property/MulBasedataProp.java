// Stand-in of the platform's multi-basedata property: rows of "fbasedataid" referencing baseEntityId.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(getName());
        BasedataProp basedata = new BasedataProp();
        basedata.setName("fbasedataid");
        basedata.setBaseEntityId(baseEntityId);
        basedata.setParent(itemType);
        itemType.getProperties().add(basedata);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
