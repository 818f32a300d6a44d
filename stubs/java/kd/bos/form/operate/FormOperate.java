// Stand-in of the platform's form operation.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private ListSelectedRow listFocusRow;

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
