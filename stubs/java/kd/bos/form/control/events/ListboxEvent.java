// Stand-in of the platform's list-box click event: the clicked item's id.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {

    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
