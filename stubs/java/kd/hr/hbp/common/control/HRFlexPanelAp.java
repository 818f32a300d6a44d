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
    }
}
