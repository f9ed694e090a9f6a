// Stand-in for the host platform's operation message: the object's pk and the message text.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
