// Stand-in of the platform's event before a lookup opens: the filters a plug-in adds.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
