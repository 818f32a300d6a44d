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
    }
}
