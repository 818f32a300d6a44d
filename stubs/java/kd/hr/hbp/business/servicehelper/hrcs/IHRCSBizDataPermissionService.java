// Stand-in of the permission service (app hrcs): a user's admin orgs come from the host's
// setting "permorgs" (comma-separated ids, or "all").
package kd.hr.hbp.business.servicehelper.hrcs;

import java.util.Map;

import host.Host;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class IHRCSBizDataPermissionService {

    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                  String propName, Map<String, Object> params) {
        String orgs = Host.running() == null ? null : Host.running().setting("permorgs");
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm("all".equals(orgs));
        if (orgs != null && !result.isHasAllOrgPerm()) {
            for (String org : orgs.split(",")) {
                result.getHasPermOrgs().add(Long.parseLong(org.trim()));
            }
        }
        return result;
    }
}
