// Stand-in of the HR platform's typed page cache over a view's page cache (JSON values).
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class HRPageCache {

    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String value = view.getPageCache().get(key);
        return value == null ? null : SerializationUtils.fromJsonString(value, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, SerializationUtils.toJsonString(value));
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }
}
