// Host: the Java API that the tests and the script runner use. It holds the settings, the open
// pages and the journal, over the in-memory store.
package host;

import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.ImportValidator;

public class Host {

    private static Host current;

    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private Page currentPage;

    public Host() {
        this(false);
    }

    public Host(boolean print) {
        Store.reset();
        Journal.reset(print);
        current = this;
    }

    public static Host running() {
        return current;
    }

    public String setting(String key) {
        return settings.get(key);
    }

    public void setting(String key, String value) {
        settings.put(key, value);
    }

    /** Loads a data file: a path, or else a class-path resource. */
    public void data(String file) {
        try {
            Path path = Paths.get(file);
            if (Files.exists(path)) {
                Store.loadData(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                return;
            }
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    throw new IllegalArgumentException("no data file " + file);
                }
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                Store.loadData(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens an edit form on a new record. */
    public Page open(String formId) {
        return open(formId, null);
    }

    /** Opens an edit form on the stored record, or on a new one when pkId is null. */
    public Page open(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParams(nextParams);
        nextParams.clear();
        return openPage(null, parameter);
    }

    public Page current() {
        return currentPage;
    }

    public List<String> journal() {
        return Journal.lines();
    }

    public List<DynamicObject> store(String entity) {
        return Store.loadAll(entity);
    }

    Page page(String pageId) {
        return pages.get(pageId);
    }

    /** A page's showForm: the child opens at once; it becomes the current page unless embedded. */
    void show(Page parent, FormShowParameter parameter) {
        openPage(parent, parameter);
    }

    private Page openPage(Page parent, FormShowParameter parameter) {
        Page page = parameter instanceof ListShowParameter ? new ListView(this, parent, (ListShowParameter) parameter) : new Page(this, parent, parameter);
        pages.put(page.getPageId(), page);
        if (parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
            currentPage = page;
        }
        page.open(parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null);
        return page;
    }

    /** beforeClosed (a plug-in may cancel), then the parent's closedCallBack with the returned data. */
    void close(Page page) {
        BeforeClosedEvent event = new BeforeClosedEvent(page);
        page.fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        page.journal("closed");
        pages.remove(page.getPageId());
        if (currentPage == page) {
            currentPage = page.parent;
        }
        CloseCallBack callBack = page.getFormShowParameter().getCloseCallBack();
        if (page.parent != null && callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(page.parent, callBack.getActionId(), page.returnData);
            page.parent.fire(plugin -> {
                if (callBack.getPlugin() == null || callBack.getPlugin() == plugin) {
                    plugin.closedCallBack(closed);
                }
            });
        }
    }

    private final Map<String, Object> nextParams = new HashMap<>();
    private final Map<String, Map<String, Object>> memory = new HashMap<>();

    /** A custom parameter for the next open. */
    public void param(String key, Object value) {
        nextParams.put(key, value);
    }

    /** What a stand-in keeps in memory for this run (system parameters, code rule sequences...). */
    public Map<String, Object> memory(String name) {
        return memory.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    /** Makes the last open page of the form the current one (the user works in an embedded page). */
    public Page focus(String formId) {
        Page found = null;
        for (Page page : pages.values()) {
            if (page.getFormId().equals(formId)) {
                found = page;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open page of " + formId);
        }
        currentPage = found;
        return found;
    }

    /** Opens an edit form from the current page, a new record or the stored one, as a modal child. */
    public Page child(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        currentPage.showForm(parameter);
        return currentPage;
    }

    /** Opens the list of an entity with its list plug-ins. */
    public ListView list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return (ListView) openPage(null, parameter);
    }

    /** The last opened page of a form that is still open (embedded ones too). */
    public Page find(String formId) {
        Page found = null;
        for (Page page : pages.values()) {
            if (page.getFormId().equals(formId)) {
                found = page;
            }
        }
        return found;
    }

    /**
     * Imports a JSON array of rows into an entity, with the plug-ins its metadata names ("importPlugins"):
     * beforeInitValidator, each row through the validators (a refused row is printed and left out),
     * beforeCallOperation, the rows stored, afterCallOperation. Returns the number of stored rows.
     */
    public int importData(String entity, String file) {
        List<HRImportPlugin> plugins = new ArrayList<>();
        com.alibaba.fastjson.JSONArray names = Metadata.raw(entity).getJSONArray("importPlugins");
        for (Object name : names == null ? new com.alibaba.fastjson.JSONArray() : names) {
            try {
                plugins.add((HRImportPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        String old = Journal.enter(entity + " import");
        try {
            com.alibaba.fastjson.JSONArray items = com.alibaba.fastjson.JSON.parseArray(
                new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs();
            plugins.forEach(plugin -> plugin.beforeInitValidator(init));
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                DynamicObject row = Store.fromRow(EntityMetadataCache.getDataEntityType(entity), items.getJSONObject(i));
                String error = null;
                for (ImportValidator validator : init.getValidators().values()) {
                    error = error == null ? validator.validate(row) : error;
                }
                if (error != null) {
                    Journal.add("row " + (i + 1) + " refused: " + error);
                } else {
                    passed.add(row);
                }
            }
            DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
            plugins.forEach(plugin -> plugin.beforeCallOperation(new BeforeCallOperationEventArgs(rows)));
            for (DynamicObject row : rows) {
                Store.save(row);
            }
            plugins.forEach(plugin -> plugin.afterCallOperation(new AfterCallOperationEventArgs(rows)));
            Journal.add("imported " + rows.length + " of " + items.size() + " rows");
            return rows.length;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            Journal.enter(old);
        }
    }

    /** An imported bill: a new page whose data gets the imported values, then afterImportData with the options. */
    public Page importData(String formId, Map<String, Object> values, Map<String, Object> option) {
        Page page = open(formId);
        DynamicObject data = page.getModel().getDataEntity();
        values.forEach(data::set);
        ImportDataEventArgs args = new ImportDataEventArgs(page, option);
        page.fire(plugin -> {
            if (plugin instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) plugin).afterImportData(args);
            }
        });
        return page;
    }

    /** Opens the list of an entity as a lookup of the current page (none: no parent), with the next custom parameters. */
    public ListPage lookup(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(nextParams);
        nextParams.clear();
        return (ListPage) openPage(currentPage, parameter);
    }

    /** Opens a form of another app, a new record or the stored one: its show parameter carries the app id. */
    public Page openApp(String appId, String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId(appId);
        return openPage(null, parameter);
    }
}
