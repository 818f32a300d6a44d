// Stand-in of the platform's resource manager: returns the given text, formatted with its args.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resource id and project are ignored here, while the platform looks up the text by them
     * for the current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
