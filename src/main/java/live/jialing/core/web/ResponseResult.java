/*
 * Envelope for REST answers that holds a status, an optional message and an optional payload;
 * Jackson writes them as status, message and data.
 */
package live.jialing.core.web;

/**
 * 统一响应结果
 */
public class ResponseResult {

    private ResponseStatus status;

    private String message;

    private Object data;

    public ResponseResult() {
        // The no-argument form gives SUCCESS with a null message and null data, and RestVoidFilter
        // writes it for empty 200 answers.
        this(ResponseStatus.SUCCESS);
    }

    public ResponseResult(ResponseStatus status) {
        this(status, null);
    }

    public ResponseResult(ResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
