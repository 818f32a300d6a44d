// Stand-in of the platform's designer check box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public void setShowStyle(int value) {
        settings.put("showStyle", value);
    }
}
