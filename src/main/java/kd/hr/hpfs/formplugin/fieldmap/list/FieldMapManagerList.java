/*
 * Narrows the field-map list using the hpfs menu setting from BusinessUtils.getHpfsMenuConfig,
 * starting from the base filter given by QFilterUtil.alwaysEqualsFilter and adding it to the
 * event's filters.
 */
package kd.hr.hpfs.formplugin.fieldmap.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.QFilterUtil;

/**
 * 字段映射管理列表插件
 *
 */
public class FieldMapManagerList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> customQFilters = e.getQFilters();
        String hpfsMenuConfig = BusinessUtils.getHpfsMenuConfig();
        QFilter filter = QFilterUtil.alwaysEqualsFilter();
        // Only the values "0" and "1" add an isnew condition with the same value; any other
        // setting leaves the base filter without one.
        if ("0".equals((hpfsMenuConfig))) {
            filter.and("isnew", "=", "0");
        }else if ("1".equals(hpfsMenuConfig)) {
            filter.and("isnew", "=", "1");
        }
        customQFilters.add(filter);
    }
}
