// Stand-in of the platform's form layout: every element, containers and what they hold.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(JSONArray layout) {
        for (int i = 0; layout != null && i < layout.size(); i++) {
            add(element(layout.getJSONObject(i)));
        }
    }

    static ControlAp<?> element(JSONObject item) {
        return item.containsKey("items") ? new ContainerAp<>(item) : new ControlAp<>(item);
    }

    private void add(ControlAp<?> item) {
        items.add(item);
        if (item instanceof ContainerAp) {
            ((ContainerAp<?>) item).getItems().forEach(this::add);
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String id) {
        return items.stream().filter(item -> id.equals(item.getId())).findFirst().orElse(null);
    }
}
