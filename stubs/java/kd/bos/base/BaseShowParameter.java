// Stand-in of the platform's parameters of a shown basedata form: the record's pk.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(kd.bos.bill.BillOperationStatus billStatus) {
        setStatus(kd.bos.bill.OperationStatus.valueOf(billStatus.name()));
    }
}
