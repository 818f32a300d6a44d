// Stand-in of the platform's event before a lookup opens: listeners set its filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
