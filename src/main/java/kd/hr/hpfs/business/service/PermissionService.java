/*
 * Resolves which organizations a user may manage by checking the modify permission on the
 * hpfs_appparamconfig entity of the hpfs app.
 */
package kd.hr.hpfs.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 权限服务
 */
public class PermissionService {

    private static final String APP_ID = "hpfs";
    private static final String ENTITY_APPPARAM = "hpfs_appparamconfig";
    private static final String PERM_ITEM_MODIFY = "modify";

    /**
     * 获取用户有权的组织
     *
     * @param userId        用户
     * @param allOrgAsList  有全部组织权限时是否返回全部组织id
     * @return 有权组织id；有全部组织权限且不要求列表时返回null
     */
    public static List<Long> getUserHasPermOrgs(long userId, boolean allOrgAsList) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, APP_ID, ENTITY_APPPARAM, PERM_ITEM_MODIFY);
        // A user with rights on all organizations gets either null, which signals no restriction,
        // or the ids of all bos_org rows when the caller asks for a list.
        if (result.hasAllOrgPerm()) {
            if (!allOrgAsList) {
                return null;
            }
            return Arrays.stream(new HRBaseServiceHelper("bos_org").query("id", null))
                    .map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        // Otherwise the platform's list of permitted organizations is returned as it comes.
        return result.getHasPermOrgs();
    }
}
