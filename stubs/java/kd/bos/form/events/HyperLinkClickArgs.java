// Stand-in of the platform's list hyperlink click: the field and the row.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
