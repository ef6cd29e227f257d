/*
 * Singleton through which application code reads and changes the user of the request its thread is
 * handling. EKPSSOClientFilter fills the filter list at init. It binds each request's
 * EKPSSOContext to the thread-local field for the duration of that request. Outside that window
 * the getters report no user and no change.
 */
package com.selnotix.sso.client;

import com.selnotix.sso.client.filter.AbstractFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 供应用读取、设置当前用户
 */
public class EKPSSOUserData {

    private static final EKPSSOUserData instance = new EKPSSOUserData();

    /**
     * 过滤链中的过滤器，由EKPSSOClientFilter设置
     */
    List<AbstractFilter> filters = new ArrayList<AbstractFilter>();

    /**
     * 当前线程正在处理的请求的上下文，由EKPSSOClientFilter设置
     */
    final ThreadLocal<EKPSSOContext> context = new ThreadLocal<EKPSSOContext>();

    public static EKPSSOUserData getInstance() {
        return instance;
    }

    /**
     * 当前请求的用户名，不在请求中时为null
     */
    public String getCurrentUsername() {
        EKPSSOContext ctx = context.get();
        return ctx == null ? null : ctx.getCurrentUsername();
    }

    /**
     * 当前用户与同一session上一次请求结束时的用户是否不同
     */
    public boolean isUserChanged() {
        EKPSSOContext ctx = context.get();
        if (ctx == null)
            return false;
        String lastUsername = (String) ctx.getParameter(EKPSSOClientFilter.LAST_USERNAME);
        String username = ctx.getCurrentUsername();
        // Null-safe comparison: current "alice" with last null gives true, both null gives false,
        // and "alice" after "alice" gives false.
        return username == null ? lastUsername != null : !username.equals(lastUsername);
    }

    /**
     * 应用自己登录或注销了用户，通知所有过滤器
     */
    public void setCurrentUsername(String username) {
        EKPSSOContext ctx = context.get();
        // Must be called on a thread inside EKPSSOClientFilter.doFilter, because outside it ctx is
        // null.
        ctx.setCurrentUsername(username);
        // Each filter is told after the name is set, so onAppChangeUser finds the new name in ctx.
        for (AbstractFilter filter : filters)
            filter.onAppChangeUser(ctx);
    }
}
