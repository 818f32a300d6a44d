// Stand-in of the HR base platform's builder of a label designer element.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    public static class Builder {

        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public LabelAp build() {
            return ap;
        }

        public Builder setId(String id) {
            ap.setKey(id);
            return this;
        }

        public Builder setFontSize(int fontSize) {
            ap.putStyle("fontSize", fontSize);
            return this;
        }

        public Builder setClickable(boolean clickable) {
            ap.putStyle("clickable", clickable);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            ap.putStyle("foreColor", foreColor);
            return this;
        }

        public Builder setMarginLeft(String marginLeft) {
            ap.putStyle("marginLeft", marginLeft);
            return this;
        }

        public Builder setMarginTop(String marginTop) {
            ap.putStyle("marginTop", marginTop);
            return this;
        }

        public Builder setMarginBottom(String marginBottom) {
            ap.putStyle("marginBottom", marginBottom);
            return this;
        }

        public Builder setShrink(int shrink) {
            ap.putStyle("shrink", shrink);
            return this;
        }
    }
}
