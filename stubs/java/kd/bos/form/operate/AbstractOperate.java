// Stand-in of the platform's operation: its key and its type from the form's metadata.
package kd.bos.form.operate;

public class AbstractOperate {

    private final String operateKey;
    private final String type;

    public AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
