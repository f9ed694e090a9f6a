// Stand-in for the host platform's operation result: saved pks, added errors and validation errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /** The added errors followed by every validation error. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        validateResult.getValidateErrors().forEach(result -> all.addAll(result.getAllErrorInfo()));
        return all;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return getAllErrorOrValidateInfo().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
