/*
 * Jackson XML converter that mirrors the JSON one. It is picked only for media types carrying
 * custom=package, and it wraps any payload that is not already a ResponseResult or ResponseEntity
 * in a ResponseResult before serializing.
 */
package live.jialing.starter.web.core.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import live.jialing.core.web.ResponseResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;

public class MappingJackson2XmlHttpMessageConverterEx
        extends MappingJackson2XmlHttpMessageConverter {

    public MappingJackson2XmlHttpMessageConverterEx() {
    }

    public MappingJackson2XmlHttpMessageConverterEx(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    protected void writeInternal(Object o, Type type, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // Other values, null included, are set as data on a new ResponseResult and written with
        // ResponseResult as the declared type, so the whole envelope is serialized.
        if(o instanceof ResponseResult || o instanceof ResponseEntity){
            super.writeInternal(o, type, outputMessage);
        }else {
            ResponseResult responseResult = new ResponseResult();
            responseResult.setData(o);
            super.writeInternal(responseResult, ResponseResult.class, outputMessage);
        }
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        // Example: application/xml;custom=package reaches the parent's media-type and class
        // checks, while a null media type, a missing custom parameter or any other value returns
        // false.
        if (mediaType != null && mediaType.getParameters().containsKey("custom")) {
            if (!(StringUtils.equals(mediaType.getParameter("custom"), "package")))
                return false;
        } else {
            return false;
        }

        return super.canWrite(clazz, mediaType);
    }
}
