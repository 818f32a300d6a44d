/*
 * Keeps a default text, a resource key and a system type, and resolves them through ResManager
 * each time loadKDString is called, giving the display text for the current language.
 */
package kd.hr.hpfs.formplugin.fieldmap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：按资源编号加载枚举显示名
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
