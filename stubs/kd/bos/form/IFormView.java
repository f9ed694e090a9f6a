// Stand-in for the host platform's form view (a recording implementation is kd.bos.mvc.list.ListView).
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    <T extends Control> T getControl(String key);
}
