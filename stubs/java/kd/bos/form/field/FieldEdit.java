// Stand-in of the platform's field edit control: must-input and the statuses that lock it.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private Boolean mustInput;
    private String lock;

    public Boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
