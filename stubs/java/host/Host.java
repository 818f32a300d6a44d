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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;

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
        Page page = parameter instanceof ListShowParameter ? new ListView(this, parent, parameter) : new Page(this, parent, parameter);
        pages.put(page.getPageId(), page);
        if (parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
            currentPage = page;
        }
        page.open(parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null);
        if (page instanceof ListView) {
            ((ListView) page).refresh();
        }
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

    /** Opens the list of an entity with its list plug-ins. */
    public ListView list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return (ListView) openPage(null, parameter);
    }
}
