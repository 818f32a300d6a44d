// Stand-in of the platform's business app helper: an app's id by its number, from the host's
// settings "app.<number>".
package kd.bos.servicehelper.devportal;

import host.Host;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        return Host.running().setting("app." + number);
    }
}
