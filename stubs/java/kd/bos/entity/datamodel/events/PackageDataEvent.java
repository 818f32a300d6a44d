// Stand-in of the platform's event when a list cell is formatted: its column, row and shown value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {

    private final Object rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, Object rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
