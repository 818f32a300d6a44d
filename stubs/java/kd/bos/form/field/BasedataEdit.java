// Stand-in of the platform's basedata field edit: its lookup listeners. f7() is a user's lookup
// click: the listeners see the lookup list's parameters, and the journal shows its filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Journal;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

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

    public ListShowParameter f7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        listeners.forEach(listener -> listener.beforeF7Select(event));
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        Journal.add("f7 " + getKey() + " filters " + parameter.getListFilterParameter().getQFilters()
            + " params " + parameter.getCustomParams());
        return parameter;
    }
}
