// Stand-in of the platform's designer element of a field: its field, its options and update-event flag.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field field;
    private boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fireUpdEvt", fireUpdEvt);
        map.put("field", field == null ? null : field.getClass().getSimpleName());
        if (field instanceof ComboField) {
            map.put("comboItems", ((ComboField) field).getItems());
        }
        return map;
    }

    @Override
    protected FieldEdit createRuntimeControl() {
        return new FieldEdit();
    }
}
