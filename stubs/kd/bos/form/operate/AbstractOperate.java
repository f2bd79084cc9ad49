/*
 * Stand-in for the host platform's operation: its key and its type (from the form metadata).
 */
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String operationType;

    protected AbstractOperate(String operateKey, String operationType) {
        this.operateKey = operateKey;
        this.operationType = operationType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationType() {
        return operationType;
    }
}
