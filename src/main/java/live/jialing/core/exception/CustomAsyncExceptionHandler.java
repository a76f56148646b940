/*
 * Logs exceptions that escape @Async void methods at error level, with the method name, the
 * argument array and the stack trace.
 */
package live.jialing.core.exception;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

/**
 * 异步任务异常处理
 */
public class CustomAsyncExceptionHandler implements AsyncUncaughtExceptionHandler {

    private static Logger logger = LoggerFactory.getLogger(CustomAsyncExceptionHandler.class);

    @Override
    public void handleUncaughtException(Throwable throwable, Method method, Object... params) {
        // The throwable comes after the values for the placeholders, so SLF4J prints it as a stack
        // trace and not as a parameter.
        logger.error("异步任务异常 : Method:{} - Params:{}", method.getName(), Arrays.toString(params), throwable);
    }
}
