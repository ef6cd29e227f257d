/*
 * Servlet filter that sends inner users who have no CAS ticket to the CAS login page. init takes
 * the login URL and local server name from filter init parameters and the inner/external switch
 * from sso-config.properties. doFilter picks the route the same way SSOAuthenticator.authenticate
 * does, but it can first set the isInnerUser cookie. A request with a non-empty ticket is passed
 * on without checking that ticket, and external users always pass through.
 */
package com.selnotix.sso.client.oracle;

import com.selnotix.sso.client.util.CookieHelper;
import com.selnotix.sso.client.util.StringUtil;

import edu.yale.its.tp.cas.client.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOFilter implements Filter {

	public static final String LOGIN_INIT_PARAM = "com.selnotix.sso.loginUrl";

	public static final String SERVERNAME_INIT_PARAM = "com.selnotix.sso.localServerName";

	private String casLogin;

	private String casServerName;
	
	/**
	 * "false" makes every request an inner user, mirroring the authenticator's setting.
	 */
	private String open_internal_external_function = "false";
	
	public SSOFilter() {
	}

	/**
	 * 加载相关的配置参数
	 */
	public void init(FilterConfig config) throws ServletException {
		// Missing init parameters are checked only after the properties file is read. A missing
		// file is just logged, but a missing parameter aborts init with a ServletException.
		casLogin = config.getInitParameter(LOGIN_INIT_PARAM);
		casServerName = config.getInitParameter(SERVERNAME_INIT_PARAM);

		InputStream is = null;
		try {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-config.properties");
			Properties prop = new Properties();
			prop.load(is);
			open_internal_external_function = prop.getProperty("open_internal_external_function", open_internal_external_function);
			
		} catch (FileNotFoundException e) {
			SSODebug2.print(" >>> ERROR: File not found:sso-config.properties", e, true);
		} catch (IOException e) {
			SSODebug2.print(e, true);
		}catch(Exception e){
			SSODebug2.print(e,true);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		if (casServerName == null) {
			throw new ServletException(
					"ERROR: se.gu.cas.filter.CASSimpleFilter -> se.gu.cas.filter.serverName must be set in web.xml");
		}

		if (casLogin == null) {
			throw new ServletException(
					"ERROR: se.gu.cas.filter.CASSimpleFilter -> se.gu.cas.filter.loginUrl must be set in web.xml");
		}
	}
	
	/**
	 * 过滤判断用户是否已经登录
	 */
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain fc) throws ServletException, IOException {
		
		String isInnerUser ="false";

		if(this.open_internal_external_function.equals("false")){
			isInnerUser ="true";
		}else{
			HttpServletRequest req = (HttpServletRequest) request;
		    HttpServletResponse res = (HttpServletResponse) response;
			String uri = req.getRequestURI();
			
			// Any URI containing "sso/jsp/index" marks the browser as an inner user; the cookie is
			// then read back from the request.
			if (uri.indexOf("sso/jsp/index") > -1){
				CookieHelper.setCookieValue(req, res, "isInnerUser", "true");
			}

			isInnerUser = CookieHelper.getCookie(req, "isInnerUser");

		}


		
		
		
		
		if ("true".equals(isInnerUser)) { // 内部用户
			
			String ticket = request.getParameter("ticket");
			
			// Only checks that a ticket is present; it is not validated here.
			if (ticket != null && !ticket.equals("")) { // 有Ticket标记							
				SSODebug2.print("ticket not null", true);							
				fc.doFilter(request, response);
				
			} else { // 无Ticket标记,跳转到登录页面
				redirectToCAS((HttpServletRequest)request, (HttpServletResponse)response);
			}		
		} else { // 外部用户
			fc.doFilter(request, response);
		}

	}
	
	
	
	/**
	 * 获取应用服务器地址
	 * 
	 * @param request
	 * @return
	 * @throws ServletException
	 */
	private String getService(HttpServletRequest request)
			throws ServletException {

		if (this.casServerName == null)
			throw new ServletException(
					"Need othe following configuration se.gu.cas.filter.serverName");

		return getService(request, casServerName);
	}
	
	/**
	 * Same null check as getService, but builds the URL with the CAS client's Util.getService.
	 */
	private String getService2(HttpServletRequest request)
	throws ServletException {
		
		if (this.casServerName == null)
			throw new ServletException(
					"Need othe following configuration se.gu.cas.filter.serverName");
		
		return Util.getService(request, casServerName);
	}
	
	/**
	 * 将请求转向登录页面，并携带应用服务器地址
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void redirectToCAS(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// getService already URL-encodes the service URL, so it can be appended directly as a
		// query value.
		String casLoginString = casLogin + "?service="+ getService(request);
		// Sends a 301 with a Location header set by hand instead of calling sendRedirect.
		response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);

		response.addHeader("Location", casLoginString);
	}

	/**
	 * 
	 * 销毁过滤器时,清除相关的参数信息
	 * 
	 */
	public void destroy() {
	}

	/**
	 * 获取应用服务器的地址
	 * 
	 * @param request
	 * @param server
	 * @return
	 * @throws ServletException
	 */
	private String getService(HttpServletRequest request, String server)
			throws ServletException {

		// The scheme follows request.isSecure, the host comes from the configured name, and the
		// path comes from the request URI.
		if (server == null) {
			throw new IllegalArgumentException("name of server is required");
		}

		StringBuffer sb = new StringBuffer();
		if (request.isSecure()) {
			sb.append("https://");
		} else {
			sb.append("http://");
		}

		sb.append(server);
		sb.append(request.getRequestURI());

		if (request.getQueryString() != null) {

			// Removes the ticket parameter. "a=1&ticket=T&b=2" keeps "?a=1", "ticket=T" adds no
			// query at all, and "xticket=1" has no "&ticket=" so it is kept whole.
			int ticketLoc = request.getQueryString().indexOf("ticket=");

			if (ticketLoc == -1) { // 无ticket参数
				sb.append("?" + request.getQueryString());

			} else if (ticketLoc > 0) {
				ticketLoc = request.getQueryString().indexOf("&ticket=");
				if (ticketLoc == -1) { // 无ticket参数
					sb.append("?" + request.getQueryString());

				} else if (ticketLoc > 0) {

					sb.append("?" + request.getQueryString().substring(0,
							ticketLoc));
				}

			}

		} 
		// The one-argument encode uses the platform default charset and encodes the whole URL.
		return URLEncoder.encode(sb.toString());
	}
	
	/**
	 * Parses the raw Cookie header by ";" and "=". Names are compared without regard to case, and
	 * the text after the first "=" is returned. Returns null when the header is empty or no name
	 * matches.
	 */
	public static String getCookie(HttpServletRequest request,
            String cookieName) {
	   String cookieHeader = request.getHeader("Cookie");
	   if (StringUtil.isNotNull(cookieHeader)) {
	       String[] cookies = cookieHeader.split(";");
	       if (cookies != null) {
	           for (int i = 0; i < cookies.length; i++) {
	               String cookie = cookies[i].trim();
	               if (cookie.substring(0, cookie.indexOf("=")).equalsIgnoreCase(cookieName)) {
	                   return cookie.substring(cookie.indexOf("=") + 1, cookie.length());
	               }
	           }
	           return null;
	       }
	   }
	   return null;
}

}
