// Stand-in for the host platform's operation error: level, message, pk and index of the failed object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String errorLevel;
    private String message;
    private Object pkValue;
    private int dataEntityIndex = -1;

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
