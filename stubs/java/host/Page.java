// Host: one open page (the platform's form view). It creates the plug-ins that the metadata
// names, fires their events in page order, runs operations and prints what a user would see.
package host;

import kd.bos.list.BillList;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ConfirmCallBackListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;

public class Page implements IFormView {

    /** Control classes by the type named in the metadata's "controls". */
    static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("button", "kd.bos.form.control.Button");
        CONTROL_TYPES.put("label", "kd.bos.form.control.Label");
        CONTROL_TYPES.put("entrygrid", "kd.bos.form.control.EntryGrid");
        CONTROL_TYPES.put("flexpanel", "kd.bos.form.container.Container");
    }

    private static int pageCount;

    final Host host;
    final Page parent;
    final JSONObject meta;
    private final FormShowParameter parameter;
    private final String pageId;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Model model;
    Object returnData;

    protected Page(Host host, Page parent, FormShowParameter parameter) {
        this.host = host;
        this.parent = parent;
        this.parameter = parameter;
        this.meta = Metadata.raw(parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + (++pageCount);
        parameter.setPageId(pageId);
        parameter.setParentPageId(parent == null ? null : parent.pageId);
    }

    /** Creates the plug-ins and runs the page life up to afterBindData. */
    void open(Object pkId) {
        createPlugins("plugins");
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(this::mergeMeta);
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        fire(plugin -> plugin.getEntityType(typeArgs));
        model = Model.of(this, typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type);
        DynamicObject stored = pkId == null ? null : Store.load(getEntityId(), pkId);
        if (stored != null) {
            model.setDataEntity(stored);
            fire(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** Creates the plug-ins that the metadata names under the key ("plugins", "listPlugins"). */
    void createPlugins(String key) {
        for (Object name : meta.getJSONArray(key) == null ? new ArrayList<>() : meta.getJSONArray(key)) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    /** The type of an operation in the metadata; "close" is one of every form; an unknown key is "donothing". */
    String operationType(String operateKey) {
        JSONObject operations = meta.getJSONObject("operations");
        return operations != null && operations.getString(operateKey) != null ? operations.getString(operateKey)
            : "close".equals(operateKey) ? "close" : "donothing";
    }

    /** Fires an event on every plug-in, with this page's form id on the journal lines. */
    public void fire(Consumer<IFormPlugin> event) {
        String old = Journal.enter(getFormId());
        try {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                event.accept(plugin);
            }
        } finally {
            Journal.enter(old);
        }
    }

    void journal(String line) {
        String old = Journal.enter(getFormId());
        Journal.add(line);
        Journal.enter(old);
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---- the test API: what a user does ----

    public Page set(String field, Object value) {
        model.setValue(field, value);
        return this;
    }

    public Page set(String field, Object value, int row) {
        model.setValue(field, value, row);
        return this;
    }

    public OperationResult op(String operateKey) {
        return invokeOperation(operateKey);
    }

    public void click(String key) {
        Control control = getControl(key);
        String old = Journal.enter(getFormId());
        try {
            control.click();
        } finally {
            Journal.enter(old);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getString("entity") != null ? meta.getString("entity") : getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.page(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(plugin -> plugin.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
                fillPanel(control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String type = declared == null ? null : declared.getString(key);
        Map<String, Object> custom = customMetas.get(key);
        if (type == null && custom != null) {
            type = custom.containsKey("comboItems") ? "comboedit" : custom.get("items") != null ? "flexpanel"
                : custom.containsKey("field") ? "kd.bos.form.field.FieldEdit" : "kd.bos.form.control.Control";
        }
        if (type == null) {
            return null;
        }
        try {
            return (Control) Class.forName(CONTROL_TYPES.getOrDefault(type, type)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + key + " of type " + type, e);
        }
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        journal("status " + status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        journal((visible ? "visible " : "hidden ") + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        journal((enable ? "enabled " : "locked ") + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
        journal((enable ? "enabled " : "locked ") + String.join(",", keys) + " row " + row);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        journal("title " + title.getLocaleValue());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        journal("showForm " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType() + " "
            + JSON.toJSONString(parameter.getCustomParams()));
        parameter.getCustomParams().replaceAll((key, value) -> JSON.parse(JSON.toJSONString(value, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect)));
        host.show(this, parameter);
    }

    @Override
    public void showMessage(String message) {
        journal("message: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        journal("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        journal("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        journal("success: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        journal("operation result: " + (result.isSuccess() ? "success" : "failed") + " " + result.getMessage());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        journal("returnData " + JSON.toJSONString(data));
    }

    /** beforeDoOperation, then (unless cancelled) the operation of its metadata type, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = operationType(operateKey);
        FormOperate operate = operate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            journal("cancelled " + operateKey);
            result.setSuccess(false);
            return result;
        }
        String old = Journal.enter(getFormId());
        try {
            execute(type, result);
            newEntryRow(operate);
        } finally {
            Journal.enter(old);
        }
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }

    private void execute(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
                result.getSuccessPkIds().add(Store.save(data));
                model.setDataChanged(false);
                parameter.setStatus(OperationStatus.EDIT);
                break;
            case "delete":
                Store.delete(getEntityId(), data.getPkValue());
                break;
            case "refresh":
                DynamicObject stored = Store.load(getEntityId(), data.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    fire(plugin -> plugin.afterLoadData(new EventObject(this)));
                }
                bind();
                break;
            case "new":
                model.setDataEntity(new DynamicObject(model.getDataEntityType()));
                fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
                break;
            case "modify":
                setStatus(OperationStatus.EDIT);
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateView() {
        bind();
    }

    /**
     * Does nothing in this stub, unlike the platform, where it sends the control's current value
     * to the client so that the control is redrawn.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, unlike the platform, where it pushes the given view's pending client
     * actions to the browser, as is needed after changing another page such as the parent view.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        host.close(this);
    }

    static {
        CONTROL_TYPES.put("listbox", "kd.bos.ext.form.control.Listbox");
        CONTROL_TYPES.put("entrygrid", "kd.bos.form.control.EntryGrid");
        CONTROL_TYPES.put("basedataedit", "kd.bos.form.field.BasedataEdit");
        CONTROL_TYPES.put("comboedit", "kd.bos.form.field.ComboEdit");
    }

    /** The client's view state by control key (the selected row of an entry grid). */
    private final Map<String, Object> viewState = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return type.isInstance(model) ? type.cast(model) : null;
    }

    /** A user selects an entry row: the model's current row and the client view state; the row count adds a new row. */
    public Page row(String entry, int index) {
        if (index == model.getEntryRowCount(entry)) {
            model.createNewEntryRow(entry);
            DynamicObject added = model.getEntryRowEntity(entry, index);
            if (added.containsProperty("seq")) {
                added.set("seq", index + 1);
            }
        }
        model.setEntryCurrentRowIndex(entry, index);
        Map<String, Object> state = new HashMap<>();
        state.put("row", index);
        viewState.put(entry, state);
        return this;
    }

    /** A user clicks an item of a list box. */
    public void tab(String listbox, String itemId) {
        String old = Journal.enter(getFormId());
        try {
            ((kd.bos.ext.form.control.Listbox) getControl(listbox)).itemClick(itemId);
        } finally {
            Journal.enter(old);
        }
    }

    /** A user opens a field's lookup: beforeF7Select; prints and returns the filters. */
    public List<kd.bos.orm.query.QFilter> f7(String field) {
        String old = Journal.enter(getFormId());
        try {
            return ((kd.bos.form.field.BasedataEdit) getControl(field)).f7().getListFilterParameter().getQFilters();
        } finally {
            Journal.enter(old);
        }
    }

    /** A user's click on a toolbar item; a hidden or locked item cannot be clicked. */
    public void item(String toolbar, String itemKey) {
        if (Boolean.FALSE.equals(visible.get(itemKey)) || Boolean.FALSE.equals(enabled.get(itemKey))) {
            journal("item " + itemKey + " cannot be clicked");
            return;
        }
        String old = Journal.enter(getFormId());
        try {
            ((kd.bos.form.control.Toolbar) getControl(toolbar)).clickItem(itemKey);
        } finally {
            Journal.enter(old);
        }
    }

    /** A user's click on a tree node. */
    public void node(String tree, String nodeId) {
        String old = Journal.enter(getFormId());
        try {
            ((kd.bos.form.control.TreeView) getControl(tree)).clickNode(nodeId);
        } finally {
            Journal.enter(old);
        }
    }

    /** Controls drawn at run time: one journal line per panel, with its labels' text and its fields. */
    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            List<String> parts = new ArrayList<>();
            describe(control, parts);
            journal("drawn " + control.getKey() + ": " + String.join(" ", parts));
        }
    }

    private static void describe(Control control, List<String> parts) {
        if (control instanceof Container) {
            ((Container) control).getItems().forEach(item -> describe(item, parts));
        } else if (control instanceof Label) {
            parts.add(control.getKey() + "(" + ((Label) control).getCaption() + ")");
        } else {
            parts.add(control.getKey());
        }
    }

    /** The operation object: a new-entry-row operation carries its "parameters" from the metadata. */
    private FormOperate operate(String operateKey, String type) {
        JSONObject parameters = meta.getJSONObject("parameters");
        return "newentry".equals(type) ? new NewEntry(operateKey, type, parameters.getJSONObject(operateKey))
            : new FormOperate(operateKey, type);
    }

    /** A new-entry-row operation adds a row to its entry and makes it the current row. */
    private void newEntryRow(FormOperate operate) {
        if (operate instanceof NewEntry) {
            String entryId = (String) ((NewEntry) operate).getParameter().get("entryId");
            model.setEntryCurrentRowIndex(entryId, model.createNewEntryRow(entryId));
        }
    }

    private ConfirmCallBackListener confirm;

    /** A new binding: the bill lists drop their listeners, the plug-ins bind again, the lists load. */
    void bind() {
        controls.values().stream().filter(BillList.class::isInstance).forEach(c -> ((BillList) c).clearListeners());
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
        String old = Journal.enter(getFormId());
        try {
            new ArrayList<>(controls.values()).stream().filter(BillList.class::isInstance).forEach(c -> ((BillList) c).load());
        } finally {
            Journal.enter(old);
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirm = listener;
        journal("confirm: " + message + " " + btnNameMaps.values());
    }

    /**
     * Only writes the URL to the journal, unlike the platform, where the client starts a download
     * of the file at that URL.
     */
    @Override
    public void download(String url) {
        journal("download " + url);
    }

    /** A user answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        fire(plugin -> {
            if (listener != null && plugin == listener.getPlugin()) {
                plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
            }
        });
    }

    /** A user selects rows of a list control on the form. */
    public void select(String listKey, Object... pks) {
        ((BillList) getControl(listKey)).select(pks);
    }
    /** The client of this page: its view state, the values it shows and the actions sent to it. */
    private final kd.bos.mvc.form.ClientViewProxy clientViewProxy = new kd.bos.mvc.form.ClientViewProxy(key -> {
        Control control = getControl(key);
        return control instanceof BillList ? ((BillList) control).getViewState() : viewState.get(key);
    });

    /** A panel declared in the metadata's "panels" holds its items (the keys of its controls). */
    private void fillPanel(Control control) {
        JSONObject panels = meta.getJSONObject("panels");
        if (control instanceof Container && panels != null && panels.getJSONArray(control.getKey()) != null) {
            for (Object itemKey : panels.getJSONArray(control.getKey())) {
                Control item = new Control();
                item.setKey((String) itemKey);
                item.setView(this);
                ((Container) control).getItems().add(item);
            }
        }
    }

    /** The control metadata that the plug-ins add in loadCustomControlMetas, by key. */
    private final Map<String, Map<String, Object>> customMetas = new HashMap<>();

    /** Merges an added control and its items into the page's controls; a control with options prints them. */
    @SuppressWarnings("unchecked")
    private void mergeMeta(Map<String, Object> item) {
        String key = (String) (item.get("key") != null ? item.get("key") : item.get("id"));
        customMetas.computeIfAbsent(key, k -> new HashMap<>()).putAll(item);
        List<kd.bos.metadata.entity.commonfield.ComboItem> options = (List<kd.bos.metadata.entity.commonfield.ComboItem>) item.get("comboItems");
        if (options != null && !options.isEmpty()) {
            journal("items " + key + ": " + options.stream().map(option -> option.getValue() + "="
                + option.getCaption().getLocaleValue()).collect(java.util.stream.Collectors.joining(", ")));
        }
        if (item.get("items") instanceof List) {
            ((List<Map<String, Object>>) item.get("items")).forEach(this::mergeMeta);
        }
    }

    /** A control redrawn at run time: its key and its new metadata (styles, icon, tips) are printed. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        journal("redrawn " + key + ": " + JSON.toJSONString(new java.util.TreeMap<>(metadata)));
    }
}
