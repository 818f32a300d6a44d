package kd.hr.hpfs.formplugin.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 变动配置界面使用的多语言文本
 **/
public class ChgLocalValueService {

    public static final ChgLocalValueService CHG_LOCAL_VALUE_SERVICE = new ChgLocalValueService();

    /**
     * 布尔字段"是"的显示名
     */
    public String getChineseShi() {
        return ResManager.loadKDString("是", "ChgLocalValueService_0", "hr-hpfs-formplugin", new Object[0]);
    }

    /**
     * 布尔字段"否"的显示名
     */
    public String getChineseNo() {
        return ResManager.loadKDString("否", "ChgLocalValueService_1", "hr-hpfs-formplugin", new Object[0]);
    }
}
