// Host: an open list (the platform's list view): the stored rows of an entity that pass its
// filters, the list plug-ins that its metadata names ("listPlugins"), selected rows and links.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListPage extends Page implements IListView {

    private final ListShowParameter listParameter;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<DynamicObject> rows = new ArrayList<>();

    protected ListPage(Host host, Page parent, ListShowParameter parameter) {
        super(host, parent, parameter);
        this.listParameter = parameter;
    }

    @Override
    void open(Object pkId) {
        createPlugins("listPlugins");
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new java.util.EventObject(this)));
        refresh();
    }

    /** The list's lines carry the listed entity's id. */
    @Override
    public String getFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    // ---- the test API: what a user does ----

    public ListPage select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject row = Store.load(getEntityId(), pk);
            selected.add(new ListSelectedRow(row == null ? pk : row.getPkValue()));
        }
        journal("selected " + java.util.Arrays.toString(pks));
        return this;
    }

    /** A click on a field's hyperlink in a row (0-based): billListHyperLinkClick, then the record opens. */
    public void link(String field, int row) {
        DynamicObject data = rows.get(row);
        fireList(plugin -> plugin.billListHyperLinkClick(new HyperLinkClickArgs(field, row)));
        showBill(data.getPkValue(), OperationStatus.EDIT);
    }

    /**
     * beforeDoOperation, then the list's operation (new, modify, refresh; others do nothing), then
     * afterDoOperation. In a lookup, "btnok" returns the selected rows to the parent and closes.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        if (listParameter.isLookUp() && "btnok".equals(operateKey)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(selected);
            returnDataToParent(rows);
            close();
            return new OperationResult();
        }
        String type = operationType(operateKey);
        FormOperate operate = new FormOperate(operateKey, type);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        operate.setListSelectedData(rows);
        operate.setListFocusRow(selected.isEmpty() ? null : selected.get(selected.size() - 1));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            journal("cancelled " + operateKey);
            result.setSuccess(false);
            return result;
        }
        if ("new".equals(type)) {
            showBill(null, OperationStatus.ADDNEW);
        } else if ("modify".equals(type) && !selected.isEmpty()) {
            showBill(selected.get(0).getPrimaryKeyValue(), OperationStatus.EDIT);
        } else if ("refresh".equals(type)) {
            refresh();
        }
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }

    /** "refresh" is an operation of every list. */
    @Override
    String operationType(String operateKey) {
        String type = super.operationType(operateKey);
        return "refresh".equals(operateKey) && "donothing".equals(type) ? "refresh" : type;
    }

    /**
     * Loads the rows that pass the filters (the show parameter's filter and list filters, the plug-ins')
     * and prints their pks, then each, its cells through packageData.
     */
    public void refresh() {
        SetFilterEvent filter = new SetFilterEvent(this);
        filter.getQFilters().addAll(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filter.getQFilters().add(listParameter.getListFilterParameter().getFilter());
        }
        fireList(plugin -> plugin.setFilter(filter));
        rows.clear();
        for (DynamicObject row : Store.loadAll(getEntityId())) {
            if (QFilter.testAll(filter.getQFilters().toArray(new QFilter[0]), row)) {
                rows.add(row);
            }
        }
        journal("list " + getEntityId() + ": " + rows.stream().map(DynamicObject::getPkValue).collect(
            java.util.stream.Collectors.toList()));
        provide(filter);
        JSONArray columns = meta.getJSONArray("listColumns");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("row " + row.getPkValue());
            for (Object column : columns == null ? new JSONArray() : columns) {
                String key = (String) column;
                Object value = row.containsProperty(key) ? row.get(key) : null;
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(key), row, value);
                fireList(plugin -> plugin.packageData(event));
                if (event.getFormatValue() != null) {
                    line.append(' ').append(key).append('=').append(event.getFormatValue());
                }
            }
            journal(line.toString());
        }
    }

    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getEntityId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fireList(plugin -> plugin.beforeShowBill(new BeforeShowBillFormEvent(this, parameter)));
        showForm(parameter);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** A plug-in's own data provider (beforeCreateListDataProvider) gives the rows in place of the store's. */
    private void provide(SetFilterEvent filter) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        fireList(plugin -> plugin.beforeCreateListDataProvider(args));
        if (args.getListDataProvider() != null) {
            args.getListDataProvider().setQuery(getEntityId(), filter.getQFilters().toArray(new QFilter[0]));
            String old = Journal.enter(getFormId());
            try {
                kd.bos.dataentity.entity.DynamicObjectCollection data = args.getListDataProvider().getData(0, Integer.MAX_VALUE);
                rows.clear();
                rows.addAll(data == null ? new ArrayList<>() : data);
            } finally {
                Journal.enter(old);
            }
        }
    }
}
