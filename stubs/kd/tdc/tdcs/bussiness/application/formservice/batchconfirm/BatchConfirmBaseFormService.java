// Stand-in for the sibling module's batch-confirm base: picks the all-fail or some-fail hook from an operation result.
package kd.tdc.tdcs.bussiness.application.formservice.batchconfirm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public abstract class BatchConfirmBaseFormService {

    /**
     * Counts the distinct failed pks of the result: none gives false (go on), all of allRowsSize calls the all-fail
     * hook, some calls the some-fail hook; a hook's answer (true = stop the operation) is returned.
     */
    public boolean handleValidateResult(OperationResult operationResult, FormOperate operate, int allRowsSize,
                                        AbstractFormPlugin formPlugin) {
        Set<String> failedPks = new LinkedHashSet<>();
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        for (int i = 0; i < infos.size(); i++) {
            Object pk = infos.get(i).getPkValue();
            failedPks.add(pk == null ? "#" + i : String.valueOf(pk));
        }
        if (failedPks.isEmpty()) {
            return false;
        }
        if (failedPks.size() >= allRowsSize) {
            return handleValidateResultForAllFail(operationResult, operate, formPlugin);
        }
        return handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failedPks.size(), formPlugin);
    }

    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
                                                     AbstractFormPlugin formPlugin) {
        showValidateErrorMessage(operationResult, operate);
        return true;
    }

    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                               int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                                       AbstractFormPlugin formPlugin);

    /** Shows the result's messages, one per line, as one error notification on the operation's view. */
    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        String text = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
        if (!text.isEmpty()) {
            operate.getView().showErrorNotification(text);
        }
    }
}
