// Stand-in of the platform's basedata edit: its lookup listeners, fired by the host's f7.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private String fieldKey;
    private String displayProp;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the lookup: the listeners' beforeF7Select. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
    }
}
