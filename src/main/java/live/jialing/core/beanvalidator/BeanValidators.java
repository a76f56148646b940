/*
 * Flattens a set of Bean Validation violations into a map from property path to message, ready to
 * be reported as error text.
 */
package live.jialing.core.beanvalidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Bean Validation 工具
 */
public class BeanValidators {

    /**
     * 转换违反约束的集合为 Map<属性路径, 消息>
     */
    public static Map<String, String> extractPropertyAndMessage(Set<? extends ConstraintViolation<?>> constraintViolations) {
        Map<String, String> errors = new HashMap<>();
        for (ConstraintViolation<?> violation : constraintViolations) {
            // Two violations on the same path keep only the one iterated last, and the set's
            // iteration order decides which one that is.
            errors.put(violation.getPropertyPath().toString(), violation.getMessage());
        }
        return errors;
    }
}
