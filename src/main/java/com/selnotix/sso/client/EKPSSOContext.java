/*
 * Holds the SSO state of one request: the request and response, and the current user name. It also
 * keeps a map of values that live only as long as this object, and accessors for values kept
 * across requests in the HTTP session under a prefixed attribute name.
 */
package com.selnotix.sso.client;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次请求的SSO上下文
 */
public class EKPSSOContext {

    /**
     * Prefixed to session attribute names, so key "a" is stored as "EKPSSOContext.a" and stays
     * apart from the application's own attributes.
     */
    private static final String SESSION_PREFIX = "EKPSSOContext.";

    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * One map per context, and EKPSSOClientFilter makes one context per request, so nothing here
     * outlives the request.
     */
    private Map<String, Object> tmpParameters = new HashMap<String, Object>();

    /**
     * Starts null for every request, and filters or the application set it.
     */
    private String currentUsername;

    public EKPSSOContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * 保存在session中、跨请求的参数
     */
    public Object getParameter(String key) {
        // request.getSession() creates a session if none exists, so even a read leaves one behind.
        return request.getSession().getAttribute(SESSION_PREFIX + key);
    }

    public void setParameter(String key, Object value) {
        request.getSession().setAttribute(SESSION_PREFIX + key, value);
    }

    /**
     * 只在本次请求中有效的参数
     */
    public Object getTmpParameter(String key) {
        return tmpParameters.get(key);
    }

    public void setTmpParameter(String key, Object value) {
        tmpParameters.put(key, value);
    }

    public String getCurrentUsername() {
        return currentUsername;
    }

    public void setCurrentUsername(String currentUsername) {
        this.currentUsername = currentUsername;
    }
}
