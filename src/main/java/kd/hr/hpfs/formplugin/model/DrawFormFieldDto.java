/*
 * Describes one field that is drawn at runtime: its key, caption, property class name, base
 * entity, combo items and flags for required, lock and hidden. Each setter returns this, so a
 * field is built in one chain. The lock flag stores the caller's "editable" Boolean and getLock
 * turns it into a lock-state string. During JSON serialization getLock is skipped and the raw flag
 * is written as "lock", so a fastjson round trip restores it through setLock.
 */
package kd.hr.hpfs.formplugin.model;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 动态绘制字段的定义
 */
public class DrawFormFieldDto {

    /**
     * 锁定的状态：新增、修改、查看
     */
    private static final String LOCK_ALL = "new,edit,view";

    private String field;

    private String name;

    /**
     * Holds a simple class name such as "TextProp" or "BasedataProp"; DynamicPanelUtils switches
     * on this string to pick the property type.
     */
    private String classSimpleName;

    private int displayStyle;

    private boolean fireUptEvt;

    private String baseEntityId;

    private Boolean mustInput;

    /**
     * Raw list; the drawing service fills it with metadata ComboItem objects.
     */
    private List comboItemList;

    /**
     * 调用方传入的是策略的"可编辑"标识
     */
    private Boolean lock;

    public String getField() {
        return field;
    }

    public DrawFormFieldDto setField(String field) {
        this.field = field;
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawFormFieldDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getClassSimpleName() {
        return classSimpleName;
    }

    public DrawFormFieldDto setClassSimpleName(String classSimpleName) {
        this.classSimpleName = classSimpleName;
        return this;
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public DrawFormFieldDto setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
        return this;
    }

    public boolean isFireUptEvt() {
        return fireUptEvt;
    }

    public DrawFormFieldDto setFireUptEvt(boolean fireUptEvt) {
        this.fireUptEvt = fireUptEvt;
        return this;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DrawFormFieldDto setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        return this;
    }

    /**
     * Returns the same value as getMustInput and may be null.
     */
    public Boolean isMustInput() {
        return mustInput;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public DrawFormFieldDto setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public List getComboItemList() {
        return comboItemList;
    }

    public DrawFormFieldDto setComboItemList(List comboItemList) {
        this.comboItemList = comboItemList;
        return this;
    }

    /**
     * 控件的锁定状态：不可编辑时在所有状态下锁定，可编辑或未设置时不锁定
     */
    @JSONField(serialize = false)
    public String getLock() {
        // Example: a lock of FALSE gives "new,edit,view", which locks the field in all three
        // states; TRUE or null gives "", which leaves it unlocked.
        return Boolean.FALSE.equals(lock) ? LOCK_ALL : "";
    }

    /**
     * 序列化时保留调用方传入的原值，反序列化后再用 setLock 还原
     */
    @JSONField(name = "lock")
    public Boolean getLockFlag() {
        return lock;
    }

    public DrawFormFieldDto setLock(Boolean lock) {
        this.lock = lock;
        return this;
    }

    /**
     * 控件当前是否隐藏
     */
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public DrawFormFieldDto setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}
