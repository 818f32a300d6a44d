// Stand-in of the platform's form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
