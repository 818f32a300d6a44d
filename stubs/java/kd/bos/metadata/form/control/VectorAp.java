// Stand-in of the platform's designer element of a vector icon: its font icon and placement.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Vector> {

    private String fontClass;
    private String marginLeft;
    private String alignSelf;

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fontClass", fontClass);
        map.put("ml", marginLeft);
        map.put("as", alignSelf);
        return map;
    }

    /** The tooltip of the icon; part of its metadata. */
    public void setCtlTips(kd.bos.entity.Tips tips) {
        putStyle("tips", tips.getContent().getLocaleValue());
    }
}
