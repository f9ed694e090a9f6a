// Stand-in for the HR platform's service response: a success flag and the data.
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private final boolean success;
    private final T data;

    public HrApiResponse(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
