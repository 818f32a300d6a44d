/*
 * Finds, for each change action id, the field-mapping schemes configured under its change rules.
 * It reads the rules from hpfs_chgrule by chgaction, then the config entries from
 * hpfs_chgconfigentry for those rules. Each distinct non-zero filemapping is then loaded from
 * hpfs_filemapmanager. Beans are appended in the iteration order of the input set, and each action
 * contributes at least one bean.
 */
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.ChgActionMappedBean;

/**
 * 新变动服务
 */
public class HPFSNewChgHelper {

    /**
     * 查询变动操作的映射方案：变动操作 -> 变动规则 -> 规则配置的映射方案
     *
     * @param chgActionIds 变动操作id
     * @return 每个映射方案一条结果；操作没有规则时返回失败结果
     */
    public static List<ChgActionMappedBean> queryMapped(Set<Long> chgActionIds) {
        List<ChgActionMappedBean> beans = new ArrayList<>();
        for (Long chgActionId : chgActionIds) {
            // Runs two queries for each action id, plus one load for each mapping.
            DynamicObject[] rules = new HRBaseServiceHelper("hpfs_chgrule").query("id",
                    new QFilter[]{new QFilter("chgaction", "=", chgActionId)});
            if (rules.length == 0) {
                // An action with no rules gives one failure bean, with the action id in its
                // message and no mapping; processing then moves to the next action.
                beans.add(new ChgActionMappedBean(false, ResManager.loadKDString("变动操作%s没有变动规则。",
                        "HPFSNewChgHelper_0", "hr-hpfs-business", chgActionId), null));
                continue;
            }
            // The set drops mappings shared by several rules and keeps the order they were first
            // seen. For example, entries with mappings 5, 0, 5 and 9 give two beans, for 5 and
            // then 9.
            Set<Object> mappingIds = new LinkedHashSet<>();
            Arrays.stream(new HRBaseServiceHelper("hpfs_chgconfigentry").query("filemapping", new QFilter[]{
                    new QFilter("chgrule", "in", Arrays.stream(rules).map(DynamicObject::getPkValue).toArray())}))
                    .filter(config -> config.getLong("filemapping_id") != 0L)
                    .forEach(config -> mappingIds.add(config.getLong("filemapping_id")));
            HRBaseServiceHelper mappingHelper = new HRBaseServiceHelper("hpfs_filemapmanager");
            for (Object mappingId : mappingIds) {
                beans.add(new ChgActionMappedBean(true, null, mappingHelper.loadSingle(mappingId)));
            }
            // An action whose rules carry no mapping still gets one success bean, with a null
            // mapping.
            if (mappingIds.isEmpty()) {
                beans.add(new ChgActionMappedBean(true, null, null));
            }
        }
        return beans;
    }
}
