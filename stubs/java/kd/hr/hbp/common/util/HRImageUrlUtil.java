// Stand-in of the HR platform's image url helper: a stored path becomes a url on the host's
// setting "imageserver" (empty stays empty).
package kd.hr.hbp.common.util;

import host.Host;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        String server = Host.running() == null ? null : Host.running().setting("imageserver");
        return (server == null ? "" : server) + "/" + path;
    }
}
