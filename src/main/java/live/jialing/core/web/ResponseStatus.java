/*
 * Outcome codes carried by ResponseResult. They are written by constant name, so the mixed-case
 * Unauthorized appears as is in the JSON.
 */
package live.jialing.core.web;

/**
 * 响应状态
 */
public enum ResponseStatus {
    SUCCESS, BAD_REQUEST, Unauthorized, NOT_FOUND, NOT_ACCEPTABLE, EXCEPTION
}
