// Stand-in of the platform's designer multi-language text field.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field {

    public void setDefValue(String value) {
        settings.put("defValue", value);
    }

    public void setMutiLine(boolean value) {
        settings.put("mutiLine", value);
    }
}
