// Stand-in of the ORM's string helpers.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
