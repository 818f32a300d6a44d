// Stand-in of the platform's multi-language text: one value per language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        if (map != null) {
            value.putAll(map);
        }
        return value;
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    public void setLocaleValue_zh_CN(String value) {
        put(Lang.zh_CN.name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
