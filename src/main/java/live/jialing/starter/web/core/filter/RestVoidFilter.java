/*
 * Filter that fills an empty 200 answer with a JSON SUCCESS envelope, so controller methods that
 * return void still send a body. It buffers the response in a ContentCachingResponseWrapper,
 * checks the status and size after the chain has run, and then copies the buffer to the real
 * response. URIs that match a configured exclusion skip the buffering completely.
 */
package live.jialing.starter.web.core.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import live.jialing.core.web.ResponseResult;
import live.jialing.util.mapper.JsonMapperUtil;

import org.springframework.http.MediaType;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 无返回值的Rest请求，响应成功结果
 */
public class RestVoidFilter implements Filter {

    /**
     * Filled once in init and only read after that.
     */
    private List<Pattern> exclusions = new ArrayList<>();

    /**
     * exclusions：逗号分隔的URI，\* 表示任意字符
     */
    @Override
    public void init(FilterConfig filterConfig) {
        // Without this init parameter nothing is excluded.
        String param = filterConfig.getInitParameter("exclusions");
        if (param == null) return;
        for (String exclusion : param.split(",")) {
            // Each entry is trimmed and quoted as a literal, and each backslash-asterisk inside it
            // becomes end-quote, .*, start-quote. For example, \*.html turns into \Q\E.*\Q.html\E.
            // A bare asterisk stays literal.
            exclusions.add(Pattern.compile(Pattern.quote(exclusion.trim()).replace("\\*", "\\E.*\\Q")));
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String uri = ((HttpServletRequest) request).getRequestURI();
        // matches() must cover the whole URI. An excluded request goes straight down the chain
        // with no buffering, so its body is never touched.
        if (exclusions.stream().anyMatch(p -> p.matcher(uri).matches())) {
            chain.doFilter(request, response);
            return;
        }
        ContentCachingResponseWrapper wrapper = new ContentCachingResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrapper);
        // Only a 200 with zero buffered bytes gets the envelope. Error answers and non-empty
        // bodies pass through unchanged.
        if (wrapper.getStatusCode() == HttpServletResponse.SC_OK && wrapper.getContentSize() == 0) {
            wrapper.setContentType(MediaType.APPLICATION_JSON_UTF8_VALUE);
            wrapper.getWriter().write(JsonMapperUtil.toSameJson(new ResponseResult()));
        }
        // The wrapper holds the body in memory, so without this copy the client would receive
        // nothing.
        wrapper.copyBodyToResponse();
    }

    @Override
    public void destroy() {
    }
}
