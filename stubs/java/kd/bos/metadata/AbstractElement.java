// Stand-in of the platform's design element: its id, key and the extension/invisible flags.
package kd.bos.metadata;

import com.alibaba.fastjson.JSONObject;

public class AbstractElement {

    private final JSONObject item;

    public AbstractElement(JSONObject item) {
        this.item = item;
    }

    public String getId() {
        return item.getString("id") != null ? item.getString("id") : getKey();
    }

    public String getKey() {
        return item.getString("key");
    }

    public boolean isExt() {
        return item.getBooleanValue("ext");
    }

    public boolean isInvisible() {
        return item.getBooleanValue("invisible");
    }
}
