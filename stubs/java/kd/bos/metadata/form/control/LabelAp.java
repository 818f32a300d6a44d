// Stand-in of the platform's designer element of a label: its name is the label's text.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    @Override
    protected Label createRuntimeControl() {
        Label label = new Label();
        label.setCaption(getName() == null ? "" : getName().getLocaleValue());
        return label;
    }
}
