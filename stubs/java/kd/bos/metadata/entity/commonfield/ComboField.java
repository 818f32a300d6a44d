// Stand-in of the platform's designer combo field.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {

    public void setItems(List<ComboItem> value) {
        settings.put("items", value);
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getItems() {
        return (List<ComboItem>) settings.get("items");
    }
}
