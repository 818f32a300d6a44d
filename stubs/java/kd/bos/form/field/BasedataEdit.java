// Stand-in of the platform's basedata field editor: its lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user opens the lookup: the listeners set the filters. */
    public BeforeF7SelectEvent beforeF7Select() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        new ArrayList<>(f7Listeners).forEach(listener -> listener.beforeF7Select(event));
        return event;
    }
}
