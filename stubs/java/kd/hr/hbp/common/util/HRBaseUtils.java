// Stand-in of the HR platform's base helpers: the maximum end date 2999-12-31.
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HRBaseUtils {

    public static Date getMaxEndDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
