// Stand-in of the platform's basedata field edit: its lookup listeners. f7() is a user's lookup
// click: the listeners see the lookup list's parameters, and the journal shows its filters and rows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Journal;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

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

    /**
     * A user opens the lookup: the listeners' beforeF7Select; the journal shows the cancel, or the
     * filters and the pks of the rows that pass them.
     */
    public ListShowParameter f7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        IDataEntityProperty property = view.getModel().getProperty(getKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        listeners.forEach(listener -> listener.beforeF7Select(event));
        if (event.isCancel()) {
            Journal.add("cancelled f7 " + getKey());
            return parameter;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.addAll(event.getCustomQFilters());
        List<Object> rows = new ArrayList<>();
        String entity = ((BasedataProp) property).getBaseEntityId();
        for (DynamicObject row : Store.loadAll(entity)) {
            if (QFilter.testAll(filters.toArray(new QFilter[0]), row)) {
                rows.add(row.getPkValue());
            }
        }
        Journal.add("f7 " + getKey() + " filters " + filters + " rows " + rows);
        return parameter;
    }
}
