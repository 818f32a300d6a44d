/*
 * Checks a change configuration name against other configurations, change actions and change
 * rules, and against actions stored in hbss_action. validateName returns localized error text, or
 * "" when the name passes. getHBSSActionId decides whether an existing hbss action with the same
 * number or name may be reused.
 */
package kd.hr.hpfs.formplugin.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动操作编码/名称在消息中心的校验服务
 **/
public class ChgNameValidateService {

    private static final ChgNameValidateService INSTANCE = new ChgNameValidateService();

    private final HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hbss_action");

    public static ChgNameValidateService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询消息中心中编码或名称相同的操作
     * @return 0 表示编码和名称都未被使用；编码对应该操作类型下的操作、且名称未被使用或属于该操作时返回其ID（可改名）；
     * 其他重复返回 -1
     */
    public Long getHBSSActionId(String name, Long actionTypeId, String number) {
        // Each lookup is null when no record matches.
        DynamicObject byNumber = actionHelper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", number)});
        DynamicObject byName = actionHelper.loadDynamicObject(new QFilter[]{new QFilter("name", "=", name)});
        if (byNumber == null && byName == null) {
            return 0L;
        }
        // Example: the number matches id 10 under type 7, the name matches id 10 or nothing, and
        // actionTypeId is 7, so 10 is returned. If the number is under type 8, or only the name
        // matches, the result is -1. actionTypeId is unboxed here, so it must not be null.
        if (byNumber != null && (byName == null || byNumber.getLong("id") == byName.getLong("id"))
                && byNumber.getLong("actiontype.id") == actionTypeId) {
            return byNumber.getLong("id");
        }
        return -1L;
    }

    /**
     * 事务变动配置名称校验：不能与其他配置、变动操作或变动规则重名，且在消息协同中不能与其他操作重复
     * @return 空串表示校验通过，否则为提示信息
     */
    public String validateName(String name, Long chgActionId, Long hbssActionTypeId, Long ruleId, Long guideBaseId,
                               String number) {
        if (existsName("hpfs_chgguidebase", name, guideBaseId) || existsName("hpfs_chgaction", name, chgActionId)
                || existsName("hpfs_chgrule", name, ruleId)) {
            return ResManager.loadKDString("方案名称已存在，请修改。", "ChgNameValidateService_0", "hr-hpfs-formplugin");
        }
        // Only -1 fails. Both 0 and a reusable id pass, and the check is skipped when there is no
        // hbss action type.
        if (hbssActionTypeId != null && getHBSSActionId(name, hbssActionTypeId, number) == -1L) {
            return ResManager.loadKDString("方案名称在消息协同中有重复，请修改。", "ChgNameValidateService_1",
                    "hr-hpfs-formplugin");
        }
        return "";
    }

    private boolean existsName(String entity, String name, Long exceptId) {
        QFilter filter = new QFilter("name", "=", name);
        // exceptId leaves out the record being edited, so saving it under its own name passes; a
        // null id counts every match.
        if (exceptId != null) {
            filter.and(new QFilter("id", "!=", exceptId));
        }
        return new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter[]{filter}) != null;
    }
}
