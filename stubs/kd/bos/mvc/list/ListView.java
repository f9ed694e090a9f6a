// Stand-in for the host platform's list view: records what is shown and invoked; tests set the selection and parameter.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.IListView;

public class ListView implements IListView {

    public record Operation(String opKey, OperateOption option) {
    }

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean selectionCleared;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<Operation> invokedOperations = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter; no form is opened.
        shownForms.add(parameter);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Any key yields a Label, created on its first request and reused for later requests with
        // the same key.
        return (T) controls.computeIfAbsent(key, Label::new);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        selectionCleared = true;
    }

    public boolean isSelectionCleared() {
        return selectionCleared;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        // Only records the call; the operation never runs, and the returned result is always empty
        // and so reports success.
        invokedOperations.add(new Operation(opKey, option));
        return new OperationResult();
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<Operation> getInvokedOperations() {
        return invokedOperations;
    }
}
