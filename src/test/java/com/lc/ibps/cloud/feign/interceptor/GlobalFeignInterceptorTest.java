/*
 * Tests GlobalFeignInterceptor by binding a mock servlet request to the thread through
 * RequestContextHolder, running the interceptor on a fresh Feign RequestTemplate and checking the
 * headers it sets. A logback ListAppender on the interceptor's logger records log events so tests
 * can inspect the logged text. Setup attaches the appender before each test, and teardown clears
 * the bound request and detaches the appender, so no state carries into the next test.
 */
package com.lc.ibps.cloud.feign.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import feign.RequestTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class GlobalFeignInterceptorTest {

    /**
     * The cast to the logback Logger is what allows setting the level and adding an appender.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(GlobalFeignInterceptor.class);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @Before
    public void attachAppender() {
        // TRACE lets every level the interceptor logs reach the appender.
        logger.setLevel(Level.TRACE);
        appender.start();
        logger.addAppender(appender);
    }

    @After
    public void reset() {
        // Request attributes stay bound to the thread, so without this a request from one test
        // would still be seen by the next.
        RequestContextHolder.resetRequestAttributes();
        logger.detachAppender(appender);
    }

    /**
     * A null request binds nothing, which leaves the interceptor with no ServletRequestAttributes.
     */
    private static Map<String, ?> apply(MockHttpServletRequest request) {
        if (request != null) {
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        }
        RequestTemplate template = new RequestTemplate();
        new GlobalFeignInterceptor().apply(template);
        return template.headers();
    }

    private boolean logged(String text) {
        // The formatted message has placeholders already filled in, so logged argument values are
        // matched too.
        return appender.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
    }

    private static MockHttpServletRequest tokenRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-authorization-ACCESS_TOKEN", "secret-token");
        request.addHeader("Accept", "text/plain");
        return request;
    }

    @Test
    public void relaysTokenUnderFixedNameOnly() {
        Map<String, ?> headers = apply(tokenRequest());
        // Exactly two headers result: the token under the fixed name and the inner marker. Accept
        // is not copied.
        assertEquals(new HashSet<>(Arrays.asList("X-Authorization-access_token", "X-Authorization-inner")),
                headers.keySet());
        assertEquals("[secret-token]", headers.get("X-Authorization-access_token").toString());
    }

    @Test
    public void marksInnerWithoutBoundRequest() {
        // Comparing via toString avoids depending on the map implementation.
        assertEquals(Collections.singletonMap("X-Authorization-inner", Collections.singletonList("Y")).toString(),
                apply(null).toString());
        assertTrue(appender.list.stream().anyMatch(e -> e.getLevel() == Level.WARN
                && e.getFormattedMessage().contains("ServletRequestAttributes is null")));
    }

    @Test
    public void masksTokenInLog() {
        apply(tokenRequest());
        // The token value must not appear in any message, while the mask and other header values
        // must.
        assertFalse(logged("secret-token"));
        assertTrue(logged("******"));
        assertTrue(logged("text/plain"));
    }

    @Test
    public void marksInnerWhenHeaderNamesAreNull() {
        // The override makes getHeaderNames return null, and the inner marker must still be added.
        MockHttpServletRequest request = new MockHttpServletRequest() {
            @Override
            public Enumeration<String> getHeaderNames() {
                return null;
            }
        };
        assertEquals(Collections.singleton("X-Authorization-inner"), apply(request).keySet());
    }
}
