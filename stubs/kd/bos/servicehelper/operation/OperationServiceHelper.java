// Stand-in for the host platform's operation service: "save" upserts into the in-memory store; tests can inject validation errors.
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    private static final Map<String, Map<Integer, String>> VALIDATE_ERRORS = new ConcurrentHashMap<>();

    /** Test hook: operations on the entity fail the objects at these array indexes with these messages. */
    public static void setValidateErrors(String entityNumber, Map<Integer, String> messagesByIndex) {
        VALIDATE_ERRORS.put(entityNumber, Map.copyOf(messagesByIndex));
    }

    public static void clearValidateErrors() {
        VALIDATE_ERRORS.clear();
    }

    /** Objects without an injected error are processed ("save" upserts them) and listed as successful. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<Integer, String> errors = VALIDATE_ERRORS.getOrDefault(entityNumber, Map.of());
        ValidateResult validateResult = new ValidateResult();
        for (int i = 0; i < data.length; i++) {
            String message = errors.get(i);
            if (message != null) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                errorInfo.setMessage(message);
                errorInfo.setPkValue(data[i].getPkValue());
                errorInfo.setDataEntityIndex(i);
                validateResult.addErrorInfo(errorInfo);
                continue;
            }
            if ("save".equals(operationKey)) {
                DataStore.save(entityNumber, data[i]);
            }
            result.getSuccessPkIds().add(data[i].getPkValue());
        }
        if (!validateResult.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(validateResult);
        }
        return result;
    }
}
