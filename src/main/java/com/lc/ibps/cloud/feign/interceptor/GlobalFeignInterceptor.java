/*
 * Prepares every outgoing Feign request before it is sent. It reads the servlet request bound to
 * the current thread, copies its access token header onto the outgoing call, and always marks the
 * call as internal. When no request is bound to the thread, only the internal marker is added and
 * a warning is logged.
 */
package com.lc.ibps.cloud.feign.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Title: GlobalFeignInterceptor
 * @Description: 全局请求拦截器
 */
public class GlobalFeignInterceptor  implements RequestInterceptor {

    private  static  final Logger LOGGER= LoggerFactory.getLogger(GlobalFeignInterceptor.class);

    public GlobalFeignInterceptor() {
        LOGGER.debug("GlobalFeignInterceptor initial.");
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        LOGGER.debug("<=========================== start set global default header ===========================>");
        LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());
        // The attributes are bound to the current thread, so this is null when the Feign call runs
        // outside a servlet request thread.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(null == servletRequestAttributes) {
            LOGGER.warn("== ServletRequestAttributes is null.");
        } else {
            HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();
            Enumeration<String> enumeration = httpServletRequest.getHeaderNames();
            if(enumeration != null) {
                while(enumeration.hasMoreElements()) {
                    String headerName = enumeration.nextElement();
                    String headerValue = httpServletRequest.getHeader(headerName);
                    // The name is matched regardless of case, so an incoming header spelled in
                    // lower case is still forwarded, under the canonical spelling.
                    boolean isToken = "X-Authorization-access_token".equalsIgnoreCase(headerName);
                    // the access token value is masked in the logs
                    LOGGER.trace("== parent request header name:{} values:{}.", headerName, isToken ? "******" : headerValue);
                    if(isToken) {
                        requestTemplate.header("X-Authorization-access_token", headerValue);
                        LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-access_token", "******");
                    }
                }
            }
        }
        // This sits outside the null check, so the marker is set on every call, including calls
        // made without a parent request.
        requestTemplate.header("X-Authorization-inner", "Y");
        LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-inner", "Y");
        LOGGER.debug("<=========================== end set global default header ===========================>");
    }
}
