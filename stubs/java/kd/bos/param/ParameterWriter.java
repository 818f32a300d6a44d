// Stand-in of the platform's parameter writer: keeps the values in the host's memory and prints them.
package kd.bos.param;

import host.Host;
import host.Journal;

public class ParameterWriter {

    public static void saveSystemParameter(String cloudId, String appId, String viewType, long orgId, long acctBookId,
            String data) {
        Host.running().memory("parameters").put(ParameterReader.key(cloudId, appId, viewType, orgId, acctBookId), data);
        Journal.add("parameter " + appId + " view " + viewType + " org " + orgId + " book " + acctBookId + ": " + data);
    }
}
