/*
 * Lists the application parameter pages, each with a lookup key, a localized title, its form id,
 * the owning app and an index. valueByKey maps a key back to its page.
 */
package kd.hr.hpfs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 应用参数页面枚举
 */
public enum AppParamEnum {

    COMMON("common", "通用参数", "AppParamEnum_0", "hpfs_commonparam", "hpfs", 0),
    CHANGE("change", "人事变动参数", "AppParamEnum_1", "hpfs_chgparam", "hpfs", 1),
    /**
     * PERSON belongs to the hspm app, while the other two use hpfs.
     */
    PERSON("person", "人员参数", "AppParamEnum_2", "hpfs_personparam", "hspm", 2);

    private final String key;
    private final String desc;
    private final String descId;
    private final String formId;
    private final String appId;
    private final int index;

    AppParamEnum(String key, String desc, String descId, String formId, String appId, int index) {
        this.key = key;
        this.desc = desc;
        this.descId = descId;
        this.formId = formId;
        this.appId = appId;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        // Resolved on each call, not stored, using descId in the hr-hpfs-common resources with
        // desc as the given text.
        return ResManager.loadKDString(desc, descId, "hr-hpfs-common");
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 根据key获取枚举，找不到返回null
     */
    public static AppParamEnum valueByKey(String key) {
        // A linear scan over all pages; an unknown or null key returns null.
        for (AppParamEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
