/*
 * Provides one shared instance that returns four captions from the hr-hpfs-formplugin resources:
 * appointed entity, appointed field, yes and no. Each call resolves the text in the current
 * language.
 */
package kd.hr.hpfs.formplugin.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变动配置页面上的多语言文本
 */
public class ChgLocalValueService {

    /**
     * The public constant and getInstance both return this same object.
     */
    public static final ChgLocalValueService CHG_LOCAL_VALUE_SERVICE = new ChgLocalValueService();

    public static ChgLocalValueService getInstance() {
        return CHG_LOCAL_VALUE_SERVICE;
    }

    public String getAppointedEntity() {
        return ResManager.loadKDString("指定实体", "ChgLocalValueService_0", "hr-hpfs-formplugin");
    }

    public String getAppointedField() {
        return ResManager.loadKDString("指定字段", "ChgLocalValueService_1", "hr-hpfs-formplugin");
    }

    public String getChineseShi() {
        return ResManager.loadKDString("是", "ChgLocalValueService_2", "hr-hpfs-formplugin");
    }

    public String getChineseNo() {
        return ResManager.loadKDString("否", "ChgLocalValueService_3", "hr-hpfs-formplugin");
    }
}
