/*
 * Plain data holder for masking configuration. A group names a display page and lists its masked
 * fields. Each nested field entry points its display field at the page and field whose masking
 * rule it borrows, and also carries an eye icon key and a multi-field flag. The class only stores
 * values and does no checking, so unset fields read as null or false.
 */
package kd.hr.hpfs.common.model.privacy;

import java.util.List;

/**
 * 脱敏配置分组：一个展示页面及其脱敏字段
 */
public class DesensitizeInfoGroup {

    /**
     * 展示页面标识
     */
    private String showPageKey;

    /**
     * 展示页面的脱敏字段
     */
    private List<DesensitizeInfoGroupField> desensitizeInfoGroupFields;

    public String getShowPageKey() {
        return showPageKey;
    }

    public void setShowPageKey(String showPageKey) {
        this.showPageKey = showPageKey;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this group.
     */
    public List<DesensitizeInfoGroupField> getDesensitizeInfoGroupFields() {
        return desensitizeInfoGroupFields;
    }

    public void setDesensitizeInfoGroupFields(List<DesensitizeInfoGroupField> desensitizeInfoGroupFields) {
        this.desensitizeInfoGroupFields = desensitizeInfoGroupFields;
    }

    /**
     * 脱敏字段：展示字段取来源页面字段的脱敏规则
     */
    public static class DesensitizeInfoGroupField {

        /**
         * 展示字段标识（多字段时为前缀）
         */
        private String showFieldKey;

        /**
         * 规则来源页面标识
         */
        private String pageKey;

        /**
         * 规则来源字段标识
         */
        private String fieldKey;

        /**
         * 查看明文的眼睛图标标识
         */
        private String eyeKey;

        /**
         * 是否多字段
         */
        private boolean multiField;

        public String getShowFieldKey() {
            return showFieldKey;
        }

        public void setShowFieldKey(String showFieldKey) {
            this.showFieldKey = showFieldKey;
        }

        public String getPageKey() {
            return pageKey;
        }

        public void setPageKey(String pageKey) {
            this.pageKey = pageKey;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getEyeKey() {
            return eyeKey;
        }

        public void setEyeKey(String eyeKey) {
            this.eyeKey = eyeKey;
        }

        public boolean isMultiField() {
            return multiField;
        }

        /**
         * When true, consumers treat showFieldKey as a prefix rather than a single field key.
         */
        public void setMultiField(boolean multiField) {
            this.multiField = multiField;
        }
    }
}
