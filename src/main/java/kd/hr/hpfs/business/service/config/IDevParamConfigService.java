package kd.hr.hpfs.business.service.config;

/**
 * 开发参数配置服务
 */
public interface IDevParamConfigService {

    /**
     * Always returns the one shared implementation instance.
     */
    static IDevParamConfigService getInstance() {
        return DevParamConfigServiceImpl.INSTANCE;
    }

    /**
     * 按业务键查询参数值
     *
     * @param businessKey 业务键
     * @return 参数值，未配置时为null
     */
    String queryBusinessValueByBusinessKey(String businessKey);

    /**
     * 按业务键查询大文本参数值
     *
     * @param businessKey 业务键
     * @return 大文本参数值，未配置时为null
     */
    String queryLargeBusinessValueByBusinessKey(String businessKey);
}
