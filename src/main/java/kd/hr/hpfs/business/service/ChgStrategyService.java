/*
 * Turns a change action into the value-range filter configured for one field. It finds the
 * action's rules in hpfs_chgrule, then their config entries for that field in hpfs_chgconfigentry.
 * The first non-empty valrange_tag is deserialized into a QFilter. Null is returned wherever the
 * chain stops.
 */
package kd.hr.hpfs.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 变动策略服务
 */
public class ChgStrategyService {

    private static final ChgStrategyService INSTANCE = new ChgStrategyService();

    public static ChgStrategyService getInstance() {
        return INSTANCE;
    }

    /**
     * 变动操作的变动规则为字段配置的可选值范围
     *
     * @param actionId 变动操作id
     * @param fieldKey 字段标识
     * @return 值域过滤条件，未配置时为null
     */
    public QFilter queryRuleVarRangeByAction(Long actionId, String fieldKey) {
        // Null and 0 both mean no action, so no query runs.
        if (actionId == null || actionId == 0L) {
            return null;
        }
        DynamicObject[] rules = new HRBaseServiceHelper("hpfs_chgrule").query("id",
                new QFilter[]{new QFilter("chgaction", "=", actionId)});
        List<Long> ruleIds = Arrays.stream(rules).map(rule -> rule.getLong("id")).collect(Collectors.toList());
        // With no rules the in filter would have nothing to match, so the method returns early.
        if (ruleIds.isEmpty()) {
            return null;
        }
        DynamicObject[] configs = new HRBaseServiceHelper("hpfs_chgconfigentry").query("valrange_tag",
                new QFilter[]{new QFilter("chgrule", "in", ruleIds), new QFilter("chgfile", "=", fieldKey)});
        // Takes the first config with a non-empty range in result order. For example, configs with
        // an empty range and then a serialized one return the second, and later configs are
        // ignored.
        for (DynamicObject config : configs) {
            String valueRange = config.getString("valrange_tag");
            if (HRStringUtils.isNotEmpty(valueRange)) {
                return QFilter.fromSerializedString(valueRange);
            }
        }
        return null;
    }
}
