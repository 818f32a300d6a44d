// Stand-in of the HR base platform's builder of a field designer element.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.FieldAp;

public class HRFieldAp {

    public static class Builder {

        private final FieldAp ap = new FieldAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public FieldAp build() {
            return ap;
        }
    }
}
