/*
 * Looks up developer parameters in hpfs_devparamconfig by business key and returns either the
 * normal or the large value field. Both public methods share one private lookup and one static
 * helper, and the instance is exposed through IDevParamConfigService.getInstance.
 */
package kd.hr.hpfs.business.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 开发参数配置服务实现：读取开发参数配置（hpfs_devparamconfig）
 */
public class DevParamConfigServiceImpl implements IDevParamConfigService {

    /**
     * Package-private so the interface's getInstance can return it.
     */
    static final IDevParamConfigService INSTANCE = new DevParamConfigServiceImpl();

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hpfs_devparamconfig");

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return queryValue(businessKey, "businessvalue");
    }

    @Override
    public String queryLargeBusinessValueByBusinessKey(String businessKey) {
        return queryValue(businessKey, "largebusinessvalue");
    }

    private String queryValue(String businessKey, String valueField) {
        DynamicObject param = SERVICE_HELPER.loadDynamicObject(new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        // When no record is loaded, null is returned instead of reading a field.
        return param == null ? null : param.getString(valueField);
    }
}
