// Stand-in of the platform's string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
