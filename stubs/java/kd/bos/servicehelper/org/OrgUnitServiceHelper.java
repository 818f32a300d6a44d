// Stand-in of the platform's org helper: an org passes a view's filter when it is stored in bos_org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import host.Store;

public class OrgUnitServiceHelper {

    public static List<Long> filterOrg(List<Long> orgIds, Long viewId, boolean includeSelf, boolean onlyEnable) {
        List<Long> passed = new ArrayList<>();
        for (Long orgId : orgIds) {
            // The view and both flags are ignored here, unlike the platform.
            if (Store.load("bos_org", orgId) != null) {
                passed.add(orgId);
            }
        }
        return passed;
    }
}
