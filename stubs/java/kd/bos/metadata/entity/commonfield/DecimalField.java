// Stand-in of the platform's designer decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public void setPrecision(int value) {
        settings.put("precision", value);
    }

    public void setScale(int value) {
        settings.put("scale", value);
    }
}
