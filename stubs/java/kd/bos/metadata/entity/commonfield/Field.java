// Stand-in of the platform's designer field: its settings kept by name.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    protected final Map<String, Object> settings = new HashMap<>();

    public void setId(String id) {
        settings.put("id", id);
    }

    public void setKey(String key) {
        settings.put("key", key);
    }

    public void setName(LocaleString name) {
        settings.put("name", name);
    }

    public void setMustInput(Boolean mustInput) {
        settings.put("mustInput", mustInput);
    }
}
