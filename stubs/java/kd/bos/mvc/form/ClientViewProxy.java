// Stand-in of the platform's client view proxy: the client's view state, the values it shows and
// the actions sent to it (printed), and the control metadata state kept per control.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import host.Journal;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final Function<String, Object> viewState;
    private final Map<String, Map<String, Object>> metaStates = new HashMap<>();

    public ClientViewProxy(Function<String, Object> viewState) {
        this.viewState = viewState;
    }

    @Override
    public Object getViewState(String key) {
        return viewState.apply(key);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Journal.add("field " + key + " " + property + "=" + value);
    }

    public void addAction(String action, Object params) {
        Journal.add("action " + action + " " + JSON.toJSONString(params));
    }

    public Map<String, Object> getControlMetaState(String key) {
        return metaStates.get(key);
    }

    public void setControlMetaState(String key, String name, Object value) {
        metaStates.computeIfAbsent(key, k -> new HashMap<>()).put(name, value);
    }
}
