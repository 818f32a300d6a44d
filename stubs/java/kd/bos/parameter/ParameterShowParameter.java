// Stand-in of the platform's parameters of a shown parameter page; the host gives such a page a
// parameter model.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {

    private boolean hasRight;

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
