// Stand-in of the permission service (app hrcs): a user's admin orgs are the permitted orgs of
// the platform's permission helper (the host's setting "permorgs").
package kd.hr.hbp.business.servicehelper.hrcs;

import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class IHRCSBizDataPermissionService {

    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                  String propName, Map<String, Object> params) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(orgs.hasAllOrgPerm());
        result.getHasPermOrgs().addAll(orgs.getHasPermOrgs());
        return result;
    }
}
