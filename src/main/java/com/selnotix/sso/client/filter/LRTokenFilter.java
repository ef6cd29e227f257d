/*
 * Automatic sign-in filter built on a cookie that carries a login token. init loads the key file
 * into the shared TokenGenerator, so it must run before any request is filtered. On each request,
 * readToken turns the cookie into a Token, stores it under the LRToken key and sets the current
 * username. The request is then either refused, when no token was found and the host is outside
 * the token domain, or passed down the chain. When the chain finishes, writeToken reissues or
 * deletes the cookie to match the final current username.
 */
package com.selnotix.sso.client.filter;

import com.selnotix.sso.client.EKPSSOChain;
import com.selnotix.sso.client.EKPSSOContext;
import com.selnotix.sso.client.token.Token;
import com.selnotix.sso.client.token.TokenGenerator;
import com.selnotix.sso.client.util.CookieHelper;
import com.selnotix.sso.client.util.Logger;
import com.selnotix.sso.client.util.StringUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 对请求进行检查,如果cookie中有LRToken存储的用户名,则自动登录
 *
 */
public class LRTokenFilter extends AbstractFilter {

    private String logoutURL;

    private String mustUseDNSMsg;

    private static final String TOKEN_KEY = "LRToken";

    public void init(Properties prop) throws ServletException {
        String keyFilePath = getConfigProperty(prop, "LRTokenFilter.keyFilePath");
        try {
            TokenGenerator.loadFromKeyFile(keyFilePath);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        logoutURL = prop.getProperty("LRTokenFilter.logoutURL");
        // Used when no message is configured; it is the text sent back to requests that fail the
        // domain check.
        mustUseDNSMsg = prop.getProperty("LRTokenFilter.mustUseDNSMsg", "您必须通过域名的方式访问本系统！");
    }

    public void destroy() {
        logoutURL = null;
    }

    public void doFilter(EKPSSOContext context, EKPSSOChain chain) throws IOException, ServletException {

        // 自动登录处理
        readToken(context);

        // readToken has just stored the token under this key, so null here means the cookie gave
        // no usable token; only then must the host match the domain.
        if(context.getParameter(TOKEN_KEY) == null && !checkURL(context.getRequest())){
            context.getRequest().setCharacterEncoding("UTF-8");
            context.getResponse().getOutputStream().write(mustUseDNSMsg.getBytes("UTF-8"));
            return;
        }

        chain.doNextFilter();

        // The cookie is rewritten only when the chain reports it finished.
        if (chain.isFinish())
            writeToken(context);
    }

    private boolean checkURL(HttpServletRequest request){
        String dns = request.getRequestURL().toString();
        dns = dns.substring(0, dns.length() - request.getRequestURI().length());
        int index = dns.lastIndexOf('/');
        dns = dns.substring(index);
        index = dns.lastIndexOf(':');
        if(index > -1){
            dns = dns.substring(0, index);
        }
        return dns.endsWith(TokenGenerator.getInstance().getDomain());
    }

    private void readToken(EKPSSOContext context) {
        //在请求过程中，在session缓存TOKEN信息
        Token tokenInSession = (Token) context.getParameter(TOKEN_KEY);
        Token tokenInCookie = null;
        String tokenString = CookieHelper.getCookie(context.getRequest(), TokenGenerator.getInstance().getCookieName());
        // Reuses the already parsed token when it still matches the cookie string, so the cookie
        // is only parsed again after it changes.
        if (tokenInSession != null && tokenInSession.equals(tokenString))
            tokenInCookie = tokenInSession;
        else
            tokenInCookie = TokenGenerator.getInstance().generateTokenByTokenString(tokenString);

        context.setParameter(TOKEN_KEY, tokenInCookie);
        context.setTmpParameter(TOKEN_KEY, tokenInCookie);

        // 如果当前URL是注销地址,将当前用户名设置为null,相当于注销
        boolean isLogout = StringUtil.checkPath(context.getRequest(), logoutURL);
        // A logout URL, a missing token or an expired token all clear the current user.
        if (isLogout || tokenInCookie == null || tokenInCookie.isExpired())
            context.setCurrentUsername(null);
        else
            context.setCurrentUsername(tokenInCookie.getUsername());
    }

    private void writeToken(EKPSSOContext context) {
        Token token = (Token) context.getTmpParameter(TOKEN_KEY);
        String c_user = context.getCurrentUsername();
        if (StringUtil.isNull(c_user)) {
            if (token != null) {
                if (Logger.isDebugEnabled())
                    Logger.debug(new StringBuffer("从cookie中删除").append(token.getUsername()).append("的token信息").toString());

                saveToken(context, null);
            }
        } else {
            // A new token is issued when there is none, when it has expired, or when it names
            // another user (compared ignoring case).
            if (token == null || token.isExpired() || !token.getUsername().equalsIgnoreCase(c_user)) {
                if (Logger.isDebugEnabled())
                    Logger.debug(new StringBuffer("重新生成").append(c_user).append("的token信息").toString());

                saveToken(context, TokenGenerator.getInstance().generateTokenByUserName(c_user));
            }
        }
    }

    private void saveToken(EKPSSOContext context, Token token) {
        // Both slots are updated so that later reads in this request see the token that was
        // actually written.
        context.setParameter(TOKEN_KEY, token);
        context.setTmpParameter(TOKEN_KEY, token);

        TokenGenerator generator = TokenGenerator.getInstance();
        String value = token == null ? null : token.toString();
        Cookie cookie = new Cookie(generator.getCookieName(), value);
        cookie.setDomain(generator.getDomain());
        cookie.setPath("/");
        // A null token is written as an empty cookie with max age 0, which makes the browser
        // delete it.
        if (token == null)
            cookie.setMaxAge(0);
        context.getResponse().addCookie(cookie);
    }

    /**
     * 如果在其他应用切换了用户,需要向LRToken种一个cookie记录用户变化的信息
     */
    public void onAppChangeUser(EKPSSOContext context) {
        // Reissues the cookie at once so that the user switch is recorded without waiting for a
        // request to finish.
        writeToken(context);
    }
}
