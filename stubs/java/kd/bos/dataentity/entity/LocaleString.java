// Stand-in of the platform's multi-language text: one value per language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
