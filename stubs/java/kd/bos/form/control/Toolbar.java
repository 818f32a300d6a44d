// Stand-in of the platform's toolbar: a user's item click reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    /** A user's click on an item. */
    public void clickItem(String itemKey) {
        for (ItemClickListener listener : new ArrayList<>(itemListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
