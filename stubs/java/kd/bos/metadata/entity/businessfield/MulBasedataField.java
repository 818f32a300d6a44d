// Stand-in of the platform's designer multi-basedata field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class MulBasedataField extends BasedataField {

    public void setAllowAutoList(boolean value) {
        settings.put("allowAutoList", value);
    }

    public void setFieldName(String value) {
        settings.put("fieldName", value);
    }

    public void setCacheLookUpList(boolean value) {
        settings.put("cacheLookUpList", value);
    }

    public void setLableHyperlink(boolean value) {
        settings.put("lableHyperlink", value);
    }

    public void setEntityMetadata(EntityMetadata value) {
        settings.put("entityMetadata", value);
    }

    public void setOrgFuncs(String value) {
        settings.put("orgFuncs", value);
    }
}
