/*
 * Base type for the steps of EKPSSOChain. Each filter is configured once from
 * sso-config.properties, handles a request in doFilter and passes control on by calling
 * chain.doNextFilter. It may also react when the application changes the user itself.
 */
package com.selnotix.sso.client.filter;

import com.selnotix.sso.client.EKPSSOChain;
import com.selnotix.sso.client.EKPSSOContext;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * EKP SSO过滤链中的过滤器
 */
public abstract class AbstractFilter {

    public abstract void init(Properties prop) throws ServletException;

    public abstract void destroy();

    /**
     * Control reaches the next filter, and in the end the application, only if this method calls
     * chain.doNextFilter.
     */
    public abstract void doFilter(EKPSSOContext context, EKPSSOChain chain) throws IOException, ServletException;

    /**
     * 应用自己切换了用户时调用，默认不做处理
     */
    public void onAppChangeUser(EKPSSOContext context) {
    }

    protected String getConfigProperty(Properties prop, String key) throws ServletException {
        String value = prop.getProperty(key);
        // An empty value counts as unset, so startup fails with a message naming the key.
        if (value == null || "".equals(value))
            throw new ServletException("sso-config.properties does not set " + key);
        return value;
    }
}
