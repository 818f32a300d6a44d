// Stand-in of the platform's basedata property: it holds the referenced row of baseEntityId.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
