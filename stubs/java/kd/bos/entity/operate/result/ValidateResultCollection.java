// Stand-in of the platform's validation results of an operation: their joined message.
package kd.bos.entity.operate.result;

public class ValidateResultCollection {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
