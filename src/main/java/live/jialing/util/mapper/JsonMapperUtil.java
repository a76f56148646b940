/*
 * Wraps one shared Jackson ObjectMapper that turns objects into JSON text.
 */
package live.jialing.util.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具
 */
public class JsonMapperUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * 对象转为JSON字符串
     */
    public static String toSameJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Turns Jackson's checked failure into an unchecked one, so callers such as filters
            // need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
