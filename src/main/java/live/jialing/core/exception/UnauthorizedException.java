/*
 * Runtime exception for a request that is not logged in; the tests expect a 401 answer with status
 * Unauthorized.
 */
package live.jialing.core.exception;

/**
 * 未授权异常
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
