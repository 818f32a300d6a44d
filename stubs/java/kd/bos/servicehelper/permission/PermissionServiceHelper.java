// Stand-in of the platform's permission helper, answering from the host's settings: "admin"
// (true for an administrator) and "permorgs" ("all", or org ids joined by commas; none when unset).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId, AdminType adminType) {
        // The user and admin type are ignored here, unlike the platform.
        return "true".equals(Host.running().setting("admin"));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        String orgs = Host.running() == null ? null : Host.running().setting("permorgs");
        List<Long> ids = new ArrayList<>();
        if (orgs != null && !"all".equals(orgs)) {
            for (String id : orgs.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return new HasPermOrgResult("all".equals(orgs), ids);
    }
}
