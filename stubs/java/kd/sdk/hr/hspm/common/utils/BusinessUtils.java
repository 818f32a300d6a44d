// Stand-in of the personnel-file SDK's business helper: the change menu configuration, from the
// host's setting "hpfsmenuconfig".
package kd.sdk.hr.hspm.common.utils;

import host.Host;

public class BusinessUtils {

    public static String getHpfsMenuConfig() {
        return Host.running() == null ? null : Host.running().setting("hpfsmenuconfig");
    }
}
