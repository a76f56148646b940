/*
 * Servlet filter that wraps each HTTP request so its body can be read more than once, for example
 * by an argument resolver and then again by a controller. On the first call to getInputStream or
 * getReader, the wrapper reads the whole body into memory. Every later call gets a fresh stream
 * over those same bytes. Requests that are not HTTP requests pass through without the wrapper.
 */
package live.jialing.starter.web.core.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 请求体可重复读取过滤器
 */
public class HttpServletRequestReplacedFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            request = new BodyReaderRequestWrapper((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    /**
     * 保存请求体，首次读取时从原请求读入
     */
    private static class BodyReaderRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Null until the first read. After that it holds the complete body and is never refreshed.
         */
        private byte[] body;

        BodyReaderRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // The original stream can be read only once, so it is copied into memory here. Without
            // this copy, a second caller would find the stream already drained.
            if (body == null) {
                body = StreamUtils.copyToByteArray(super.getInputStream());
            }
            // A new stream is made on every call so each reader starts at byte zero; the echo test
            // relies on this to get hello|hello.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // available() on a byte array stream returns the number of bytes left, so
                    // finished means every byte has been read.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reads with a listener are not offered; isReady always returns
                    // true because the data is already in memory.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // getReader goes through getInputStream so it uses the same cached body. UTF-8 is
            // assumed when the request declares no charset.
            String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
        }
    }
}
