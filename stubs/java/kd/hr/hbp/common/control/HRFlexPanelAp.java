// Stand-in of the HR base platform's builder of a flex panel designer element.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    public static class Builder {

        private final FlexPanelAp ap = new FlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public Builder setWidth(String width) {
            ap.setWidth(new LocaleString(width));
            return this;
        }

        public FlexPanelAp build() {
            return ap;
        }

        public Builder setAlignItems(String alignItems) {
            ap.putStyle("alignItems", alignItems);
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            ap.putStyle("justifyContent", justifyContent);
            return this;
        }

        public Builder setDirection(String direction) {
            ap.putStyle("direction", direction);
            return this;
        }

        public Builder setWrap(boolean wrap) {
            ap.putStyle("wrap", wrap);
            return this;
        }

        public Builder setBackColor(String backColor) {
            ap.putStyle("backColor", backColor);
            return this;
        }

        public Builder setBorderLeft(String borderLeft) {
            ap.putStyle("borderLeft", borderLeft);
            return this;
        }

        public Builder setShrink(int shrink) {
            ap.putStyle("shrink", shrink);
            return this;
        }

        public Builder setGrow(int grow) {
            ap.putStyle("grow", grow);
            return this;
        }

        public Builder setOverflow(String overflow) {
            ap.putStyle("overflow", overflow);
            return this;
        }
    }
}
