// Stand-in of the platform's combo item of a property.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    /**
     * The image key is dropped here, while the platform's item keeps it.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
