// Stand-in of the platform's container control: its child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Controls drawn into the panel at run time (their design-time maps), from the index on; printed. */
    public void insertControls(int index, java.util.List<java.util.Map<String, Object>> controls) {
        for (java.util.Map<String, Object> map : controls) {
            Control control = new Control();
            control.setKey((String) map.get("key"));
            control.setView(view);
            items.add(index++, control);
            host.Journal.add("inserted " + control.getKey() + " into " + getKey() + " at " + (index - 1));
        }
    }
}
