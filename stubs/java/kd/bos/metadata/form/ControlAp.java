// Stand-in of the platform's designer element of a control: key, name, size and lock; it builds
// its design-time map and its run-time control. Read from a form's layout, it holds that item.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T extends Control> extends AbstractElement {

    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private String lock;

    public ControlAp() {
        this(new JSONObject());
    }

    public ControlAp(JSONObject item) {
        super(item);
        key = item.getString("key");
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The design-time metadata of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("width", width == null ? null : width.getLocaleValue());
        map.put("height", height == null ? null : height.getLocaleValue());
        map.put("lock", lock);
        map.putAll(style);
        return map;
    }

    /** The run-time control of this element. */
    public T buildRuntimeControl() {
        T control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    @SuppressWarnings("unchecked")
    protected T createRuntimeControl() {
        return (T) new Control();
    }

    private final Map<String, Object> style = new java.util.TreeMap<>();

    /** A style property of the element (colors, margins, font, layout); part of its metadata. */
    public void putStyle(String name, Object value) {
        style.put(name, value);
    }
}
