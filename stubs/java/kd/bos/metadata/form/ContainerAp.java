// Stand-in of the platform's container element: the elements inside it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ContainerAp<T extends kd.bos.form.control.Control> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public ContainerAp(JSONObject item) {
        super(item);
        JSONArray children = item.getJSONArray("items");
        for (int i = 0; children != null && i < children.size(); i++) {
            items.add(FormMetadata.element(children.getJSONObject(i)));
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
