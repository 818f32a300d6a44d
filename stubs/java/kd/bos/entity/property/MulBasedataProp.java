// Stand-in of the platform's multi-basedata property: a basedata property whose value is rows of
// "fbasedataid" referencing baseEntityId.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends BasedataProp {

    private DynamicObjectType itemType;

    @Override
    public void setBaseEntityId(String baseEntityId) {
        super.setBaseEntityId(baseEntityId);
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
