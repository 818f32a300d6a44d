// Stand-in of the platform's list control on a form. Its entity, base filter and columns come from
// the form metadata's "billlists"; it loads when the page binds and prints its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Journal;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<List<String>> selDatas = new ArrayList<>();

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    /** A new binding registers the listeners again. */
    public void clearListeners() {
        filterListeners.clear();
        packageListeners.clear();
    }

    /** Loads the rows that pass the base filter and the listeners' filters, and prints them. */
    public void load() {
        JSONObject config = Metadata.raw(view.getFormShowParameter().getFormId()).getJSONObject("billlists").getJSONObject(getKey());
        List<QFilter> filters = new ArrayList<>();
        JSONObject base = config.getJSONObject("filter");
        if (base != null) {
            base.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        filterListeners.forEach(listener -> listener.setFilter(event));
        rows.clear();
        selDatas.clear();
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : Store.loadAll(config.getString("entity"))) {
            if (!QFilter.testAll(filters.toArray(new QFilter[0]), row)) {
                continue;
            }
            rows.add(row);
            StringBuilder text = new StringBuilder();
            for (Object column : config.getJSONArray("columns")) {
                String key = (String) column;
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key), row,
                    row.containsProperty(key) ? row.getString(key) : null);
                packageListeners.forEach(listener -> listener.packageData(cell));
                text.append(text.length() == 0 ? "" : " ").append(key).append('=').append(cell.getFormatValue());
            }
            shown.add(text.toString());
        }
        Journal.add("billlist " + getKey() + ": " + shown);
    }

    /** A user selects rows by primary key. */
    public void select(Object... pks) {
        selDatas.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    selDatas.add(Arrays.asList(String.valueOf(row.getPkValue()), row.getString("number")));
                }
            }
        }
    }

    /** The client view state: the selected rows, each as [pk, number]. */
    public Map<String, Object> getViewState() {
        Map<String, Object> state = new HashMap<>();
        state.put("selDatas", Collections.unmodifiableList(new ArrayList<>(selDatas)));
        return state;
    }
}
