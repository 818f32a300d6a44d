// Stand-in of the platform's list column: its key.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
