// Stand-in of the platform's designer basedata field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public void setBaseEntityId(String value) {
        settings.put("baseEntityId", value);
    }

    public void setDisplayStyle(int value) {
        settings.put("displayStyle", value);
    }

    public void setDisplayProp(String value) {
        settings.put("displayProp", value);
    }

    public void setEditSearchProp(String value) {
        settings.put("editSearchProp", value);
    }

    public void setViewDetail(boolean value) {
        settings.put("viewDetail", value);
    }

    public void setEnableNull(boolean value) {
        settings.put("enableNull", value);
    }
}
