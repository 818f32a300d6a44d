// Stand-in of the HR base platform's builder of a vector icon designer element.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.VectorAp;

public class HRVectorAp {

    public static class Builder {

        private final VectorAp ap = new VectorAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setfontClass(String fontClass) {
            ap.setFontClass(fontClass);
            return this;
        }

        public Builder setWidth(LocaleString width) {
            ap.setWidth(width);
            return this;
        }

        public Builder setHeight(LocaleString height) {
            ap.setHeight(height);
            return this;
        }

        public Builder setMarginLeft(String marginLeft) {
            ap.setMarginLeft(marginLeft);
            return this;
        }

        public Builder setAlignSelf(String alignSelf) {
            ap.setAlignSelf(alignSelf);
            return this;
        }

        public VectorAp build() {
            return ap;
        }

        public Builder setMarginTop(String marginTop) {
            ap.putStyle("marginTop", marginTop);
            return this;
        }
    }
}
