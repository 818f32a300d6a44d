// Stand-in of the platform's combo item of a combo edit.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public ComboItem() {
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
