/*
 * Servlet filter that puts every HTTP request through the SSO filter chain before the application
 * sees it. init reads sso-config.properties from the context class loader, configures one
 * LRTokenFilter and shares the filter list with the EKPSSOUserData singleton. doFilter builds a
 * fresh EKPSSOContext and EKPSSOChain for each request and binds the context to the current thread
 * while the chain and the application run. Afterwards it stores the request's final user name in
 * the session, which EKPSSOUserData.isUserChanged compares against on the next request.
 */
package com.selnotix.sso.client;

import com.selnotix.sso.client.filter.AbstractFilter;
import com.selnotix.sso.client.filter.LRTokenFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SSO客户端入口，在web.xml中注册：对每个请求执行EKP SSO过滤链，过滤链执行完毕才进入应用
 */
public class EKPSSOClientFilter implements Filter {

    /**
     * 上一次请求结束时的用户名，保存在session中
     */
    static final String LAST_USERNAME = "EKPSSOClientFilter.lastUsername";

    /**
     * Filled once in init, then shared by all requests and by EKPSSOUserData.
     */
    private List<AbstractFilter> filters = new ArrayList<AbstractFilter>();

    public void init(FilterConfig config) throws ServletException {
        Properties prop = new Properties();
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-config.properties");
        // Without the file no filter can be configured, so startup fails with a ServletException.
        if (is == null)
            throw new ServletException("sso-config.properties not found");
        try {
            prop.load(is);
            is.close();
        } catch (IOException e) {
            throw new ServletException(e);
        }
        AbstractFilter filter = new LRTokenFilter();
        filter.init(prop);
        filters.add(filter);
        // EKPSSOUserData.setCurrentUsername notifies these filters when the application switches
        // the user itself.
        EKPSSOUserData.getInstance().filters = filters;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        // The casts require HTTP requests and responses.
        EKPSSOContext context = new EKPSSOContext((HttpServletRequest) request, (HttpServletResponse) response);
        EKPSSOChain chain = new EKPSSOChain(filters, context);
        EKPSSOUserData userData = EKPSSOUserData.getInstance();
        // Bound before the chain runs, so filters and application code on this thread can reach
        // the context through EKPSSOUserData.
        userData.context.set(context);
        try {
            chain.doNextFilter();
            // If a filter does not call doNextFilter, finish stays false, the application is
            // skipped and that filter alone produces the response.
            if (chain.isFinish())
                fc.doFilter(request, response);
        } finally {
            // Runs after the application, so a user the application set during this request is the
            // one recorded. getSession() creates a session when none exists.
            context.setParameter(LAST_USERNAME, context.getCurrentUsername());
            // Removed so that a pooled thread does not keep the context of a finished request.
            userData.context.remove();
        }
    }

    public void destroy() {
        for (AbstractFilter filter : filters)
            filter.destroy();
    }
}
