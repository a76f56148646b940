/*
 * Turns exceptions from @RestController classes, and requests forwarded to /error, into JSON
 * ResponseResult bodies with a matching HTTP status. Standard Spring MVC exceptions arrive through
 * the overridden ResponseEntityExceptionHandler hooks. The @ExceptionHandler methods cover project
 * exceptions, validation failures, bad arguments and, as a last resort, any Exception. Each
 * exception handler ends in handleExceptionInternal, which logs the exception and supplies a
 * default body when none was built. initBinder sets the parsing rules for request parameters bound
 * in these controllers.
 */
package live.jialing.starter.web.core.handler;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;
import javax.validation.UnexpectedTypeException;

import live.jialing.core.beanvalidator.BeanValidators;
import live.jialing.core.exception.RestException;
import live.jialing.core.exception.UnauthorizedException;
import live.jialing.core.web.ResponseResult;
import live.jialing.core.web.ResponseStatus;
import live.jialing.util.mapper.JsonMapperUtil;
import live.jialing.util.time.LocaleDateTimeEditor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.beans.propertyeditors.CustomNumberEditor;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * 全局控制器异常处理
 */
@ControllerAdvice(annotations = RestController.class)
@RestController
public class RestControllerHandler extends ResponseEntityExceptionHandler implements ErrorController {

    private Logger logger = LoggerFactory.getLogger(RestControllerHandler.class);


    /**
     * Mapped to the path returned by getErrorPath, so the servlet container's error forwards land
     * here; the outcome depends only on the response status that is already set.
     */
    @RequestMapping(value = "/error", produces = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    public ResponseEntity<?> error(HttpServletResponse resp, HttpServletRequest req) {
        logger.error("ErrorController : {} ", resp.getStatus());
        ResponseResult responseResult = null;
        HttpStatus httpStatus = null;
        // Example: status 404 gives NOT_FOUND with HTTP 404, 400 gives BAD_REQUEST with HTTP 400,
        // and 403 falls through with every other code to EXCEPTION with HTTP 500.
        switch (resp.getStatus()) {
            case 404:
                responseResult = new ResponseResult(ResponseStatus.NOT_FOUND);
                httpStatus = HttpStatus.NOT_FOUND;
                break;
            case 400:
                responseResult = new ResponseResult(ResponseStatus.BAD_REQUEST);
                httpStatus = HttpStatus.BAD_REQUEST;
                break;
            case 403:
            default:
                responseResult = new ResponseResult(ResponseStatus.EXCEPTION);
                httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return new ResponseEntity<>(responseResult, headers, httpStatus);
    }

    /**
     * Must match the /error mapping above so the error controller receives the forwards.
     */
    public String getErrorPath() {
        return "/error";
    }


    /**
     * 统一异常响应处理
     */
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception ex, Object body,
                                                             HttpHeaders headers, HttpStatus status, WebRequest request) {
        logger.error(ex.getMessage(), ex);

        // Parent hooks pass a null body for standard MVC exceptions this class does not override,
        // so those still get a ResponseResult that carries the exception message.
        if (body == null) {
            body = new ResponseResult(ResponseStatus.EXCEPTION, ex.getMessage());
        }
        // The parent builds the ResponseEntity from the body, headers and status.
        return super.handleExceptionInternal(ex, body, headers, status, request);
    }

    /**
     * 错误参数异常
     */
    @Override
    protected ResponseEntity<Object> handleBindException(BindException ex, HttpHeaders headers,
                                                         HttpStatus status, WebRequest request) {
        // Each error contributes its default message, joined with commas: "must not be null" and
        // "size must be between 1 and 10" become "must not be null,size must be between 1 and 10".
        // The status passed in by the parent is kept.
        List<String> errors = ex.getAllErrors().stream().map(e -> e.getDefaultMessage())
                .collect(Collectors.toList());
        ResponseResult responseResult = new ResponseResult(ResponseStatus.BAD_REQUEST,
                StringUtils.join(errors, ","));

        return handleExceptionInternal(ex, responseResult, headers, status, request);
    }

    /**
     * 错误参数异常
     */
    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex,
                                                                  HttpHeaders headers, HttpStatus status, WebRequest request) {

        // Uses the same comma joining as handleBindException, but reads the errors from the
        // binding result of the failed method argument.
        List<String> errors = ex.getBindingResult().getAllErrors().stream().map(e -> e.getDefaultMessage())
                .collect(Collectors.toList());
        ResponseResult responseResult = new ResponseResult(ResponseStatus.BAD_REQUEST,
                StringUtils.join(errors, ","));

        return handleExceptionInternal(ex, responseResult, headers, status, request);
    }

    /**
     * 参数类型不匹配异常
     */
    protected ResponseEntity<Object> handleTypeMismatch(TypeMismatchException ex,
                                                        HttpHeaders headers,
                                                        HttpStatus status,
                                                        WebRequest request) {
        // There is no @Override, yet the signature matches the parent hook, so parameter
        // conversion failures land here with the converter's message.
        ResponseResult responseResult = new ResponseResult(ResponseStatus.BAD_REQUEST, ex.getMessage());
        return handleExceptionInternal(ex, responseResult, headers, status, request);
    }


    /**
     * 自定义异常
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public final ResponseEntity<?> handleException(RestException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // The exception's own status is used when present; a missing status is written back onto
        // the exception as 500 before use.
        if(ex.status == null) ex.status = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseResult responseResult = new ResponseResult(ResponseStatus.EXCEPTION, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, responseResult, headers, ex.status, request);
    }


    /**
     * SpringMvc controller 实体验证异常
     */
    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public final ResponseEntity<?> handleException(ConstraintViolationException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);

        // Property paths map to their violation messages, and the map is serialized to JSON as the
        // message text, for example {"name":"must not be blank"}. The body reports NOT_ACCEPTABLE
        // while the HTTP status is 400.
        Map<String, String> errors = BeanValidators.extractPropertyAndMessage(ex
                .getConstraintViolations());
        String msg  = JsonMapperUtil.toSameJson(errors);

        ResponseResult responseResult = new ResponseResult(ResponseStatus.NOT_ACCEPTABLE, msg);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        return handleExceptionInternal(ex, responseResult, headers, HttpStatus.BAD_REQUEST, request);
    }


    /**
     * 非法参数异常
     */
    @ExceptionHandler({UnexpectedTypeException.class, NullPointerException.class, IllegalArgumentException.class})
    @ResponseBody
    private ResponseEntity<?> illegalParamsExceptionHandler(Exception ex, WebRequest request) {
        // UnexpectedTypeException, NullPointerException and IllegalArgumentException all get a
        // NOT_ACCEPTABLE body with HTTP 406.
        logger.error(ex.getMessage(), ex);

        ResponseResult responseResult = new ResponseResult(ResponseStatus.NOT_ACCEPTABLE, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, responseResult, headers, HttpStatus.NOT_ACCEPTABLE, request);
    }


    /**
     * 未授权异常
     */
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseBody
    public final ResponseEntity<?> handleException(UnauthorizedException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // Maps to HTTP 401, with the Unauthorized status in the body.
        ResponseResult responseResult = new ResponseResult(ResponseStatus.Unauthorized, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, responseResult, headers, HttpStatus.UNAUTHORIZED, request);
    }


    /**
     * 全局异常捕捉处理
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public ResponseEntity<?> exception(Exception ex, WebRequest request) {
        // Spring picks the handler whose exception type is closest to the thrown one, so this runs
        // only when nothing more specific matches, and it answers with HTTP 500 and the exception
        // message.
        logger.error(ex.getMessage(), ex);
        ResponseResult responseResult = new ResponseResult(ResponseStatus.EXCEPTION, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, responseResult, headers, HttpStatus.INTERNAL_SERVER_ERROR, request);
    }


    /**
     * 全局参数绑定初始化
     */
    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        // With allowEmpty set to true, an empty Double parameter binds as null instead of failing.
        binder.registerCustomEditor(Double.class, new CustomNumberEditor(Double.class, true));

        // Each binder gets a new formatter because SimpleDateFormat keeps parse state and is not
        // thread-safe. Non-lenient parsing rejects out-of-range fields, such as month 13, instead
        // of rolling them into the next year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(simpleDateFormat, true));

        // java.time values use the same layout as Date, split into date-only and time-only
        // patterns for LocalDate and LocalTime.
        binder.registerCustomEditor(LocalDateTime.class, new LocaleDateTimeEditor(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", true));
        binder.registerCustomEditor(LocalDate.class, new LocaleDateTimeEditor(LocalDate.class, "yyyy-MM-dd", true));
        binder.registerCustomEditor(LocalTime.class, new LocaleDateTimeEditor(LocalTime.class, "HH:mm:ss", true));
    }


}
