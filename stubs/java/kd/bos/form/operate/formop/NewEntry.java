// Stand-in of the platform's new-entry-row operation: its parameter names the entry ("entryId").
package kd.bos.form.operate.formop;

import java.util.Map;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    private final Map<String, Object> parameter;

    public NewEntry(String operateKey, String type, Map<String, Object> parameter) {
        super(operateKey, type);
        this.parameter = parameter;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
