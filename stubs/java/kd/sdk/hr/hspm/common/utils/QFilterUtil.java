// Stand-in of the personnel-file SDK's filter helper.
package kd.sdk.hr.hspm.common.utils;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    /** The filter every row passes (1 = 1). */
    public static QFilter alwaysEqualsFilter() {
        return new QFilter("1", "=", 1);
    }
}
