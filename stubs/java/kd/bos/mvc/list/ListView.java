// Stand-in of the platform's list view: the host's page of a list (its plug-ins are the metadata's
// "listPlugins"), with its rows, filters and selected rows. A lookup returns the selection on "btnok".
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Journal;
import host.Metadata;
import host.Page;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ListView extends Page {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(Host host, Page parent, FormShowParameter parameter) {
        super(host, parent, parameter);
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The rows that pass the list's filters, printed by primary key. */
    public List<DynamicObject> refresh() {
        QFilter[] filters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()
            .toArray(new QFilter[0]);
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Store.loadAll(getEntityId())) {
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
                pks.add(row.getPkValue());
            }
        }
        log("list " + getEntityId() + ": " + pks);
        return rows;
    }

    /** A user selects rows; the last one has the focus. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject row = Store.load(getEntityId(), pk);
            selected.add(new ListSelectedRow(row == null ? pk : row.getPkValue()));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        if (parameter.isLookUp() && "btnok".equals(operateKey)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(selected);
            returnDataToParent(rows);
            close();
            return result;
        }
        JSONObject operations = Metadata.raw(getFormId()).getJSONObject("operations");
        String type = operations == null || operations.getString(operateKey) == null ? "donothing"
            : operations.getString(operateKey);
        FormOperate operate = new FormOperate(operateKey, type);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        operate.setListSelectedData(rows);
        operate.setListFocusRow(selected.isEmpty() ? null : selected.get(selected.size() - 1));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            log("cancelled " + operateKey);
            result.setSuccess(false);
            return result;
        }
        if ("refresh".equals(type)) {
            refresh();
        }
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }

    private void log(String line) {
        String old = Journal.enter(getFormId());
        Journal.add(line);
        Journal.enter(old);
    }
}
