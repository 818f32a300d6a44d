// Stand-in of the platform's list box (tabs): its items, the active one and the click listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Journal;
import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    /** Replaces the items. */
    public void addItems(List<ListboxItem> items) {
        Journal.add("listbox " + getKey() + " items " + items.stream()
            .map(item -> item.getId() + ":" + item.getContent()).collect(Collectors.joining(", ")));
    }

    public void activeItem(String id) {
        Journal.add("listbox " + getKey() + " active " + id);
    }

    /** A user's click on an item: the listeners' listboxClick events. */
    public void itemClick(String id) {
        for (ListboxClickListener listener : new ArrayList<>(listeners)) {
            listener.listboxClick(new ListboxEvent(this, id));
        }
    }
}
