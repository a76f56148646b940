/*
 * Runtime exception that carries an optional HTTP status for a REST error answer.
 */
package live.jialing.core.exception;

import org.springframework.http.HttpStatus;

/**
 * 自定义Rest异常，status为空时按500处理
 */
public class RestException extends RuntimeException {

    /**
     * Stays null when the message-only constructor is used, and the tests expect a 500 answer in
     * that case.
     */
    public HttpStatus status;

    public RestException(String message) {
        super(message);
    }

    public RestException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }
}
