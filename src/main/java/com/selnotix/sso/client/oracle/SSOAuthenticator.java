/*
 * Authenticates requests for the SSO toolkit's IPASAuthInterface by one of two routes. The
 * constructor reads sso-config.properties once into fields, and every later call reads those
 * fields. If open_internal_external_function is "false", or the isInnerUser cookie is "true",
 * authenticate validates a CAS 1.0 ticket against the configured server, can rewrite the user name
 * through an HTTP lookup, and builds the IPASUserInfo itself. Otherwise it hands the request to a
 * single static SSOServerAuth. getUserCredentialPage, getOriginUrl and getUrl supply the URLs used
 * for redirects.
 */
package com.selnotix.sso.client.oracle;

import com.selnotix.sso.client.util.CookieHelper;
import com.selnotix.sso.client.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.security.sso.ias904.toolkit.IPASAuthException;
import oracle.security.sso.ias904.toolkit.IPASAuthInterface;
import oracle.security.sso.ias904.toolkit.IPASInsufficientCredException;
import oracle.security.sso.ias904.toolkit.IPASUserInfo;
import oracle.security.sso.server.auth.AuthUtil;
import oracle.security.sso.server.auth.SSOServerAuth;
import oracle.security.sso.server.conf.ConfigurationException;
import oracle.security.sso.server.conf.PartnerConfiguration;
import oracle.security.sso.server.token.InvalidTokenException;
import oracle.security.sso.server.token.PartnerTokenParser;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas10TicketValidator;
import org.jasig.cas.client.validation.TicketValidator;

public class SSOAuthenticator implements IPASAuthInterface {
	
	/**
	 * Base URL of the CAS server, passed to Cas10TicketValidator for every ticket check.
	 */
	private String validateURL;
	private String OIDServer;
	private String OIDPort;
	private String OIDLogin;
	private String OIDPassword;
	private String OIDRootContext;
	private boolean OIDUseSSL;
	private boolean debug = false;

	private InitialDirContext ctx;

	private String serverAddress;
	
	private String localKey;
	
	/**
	 * String flag: the user name is rewritten only when this is exactly "true".
	 */
	private String convertUserName = "false";
	
	/**
	 * "false" treats every request as an inner user; any other value lets the isInnerUser cookie
	 * choose the route.
	 */
	private String open_internal_external_function = "false";

	/**
	 * Static, so all instances share it for the external route.
	 */
	private static SSOServerAuth ssoServerAuth = new SSOServerAuth();
	
	/**
	 * 
	 * Constructs the object
	 * 
	 */
	public SSOAuthenticator() {
		// Loading failures are only logged, so the object is still built. If the resource is
		// absent the stream is null, Properties.load throws NullPointerException, and the generic
		// catch logs it.
		InputStream is = null;
		try {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-config.properties");
			Properties prop = new Properties();
			prop.load(is);
			validateURL = prop.getProperty("CASURLFilter.cas.server");
			// Trimmed because Boolean.valueOf("true ") is false; a missing key defaults to false.
			debug = Boolean.valueOf(prop.getProperty("showDebug", "false").trim());

			OIDServer = prop.getProperty("OIDServer");
			OIDPort = prop.getProperty("OIDPort");
			OIDLogin = prop.getProperty("OIDLogin");
			OIDPassword = prop.getProperty("OIDPassword");
			OIDRootContext = prop.getProperty("OIDRootContext");
			// Boolean.valueOf(null) is false, so a missing OIDSSL means no SSL.
			OIDUseSSL = Boolean.valueOf(prop.getProperty("OIDSSL"));
			// getConfigProperty throws on a missing or empty key, and the catch below only logs
			// it. Every assignment after the failing one is then skipped, so convertUserName and
			// open_internal_external_function keep their "false" defaults.
			this.serverAddress = this.getConfigProperty(prop, "UsernameConvertFilter.serverAddress");
			this.localKey = this.getConfigProperty(prop, "UsernameConvertFilter.localKey");
			convertUserName = prop.getProperty("convertUserName", convertUserName);
			open_internal_external_function = prop.getProperty("open_internal_external_function", open_internal_external_function);
		} catch (FileNotFoundException e) {
			SSODebug2.print(" >>> ERROR: File not found:sso-config.properties",
					e, true);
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
	}

	/**
	 * 
	 * SSO客户端验证
	 * 
	 * @param request
	 *            request
	 * @return IPASUserInfo
	 * @throws IPASAuthException
	 * @throws IPASInsufficientCredException
	 */
	public IPASUserInfo authenticate(HttpServletRequest request)
			throws IPASAuthException, IPASInsufficientCredException {
		
		// Any cookie value other than exactly "true" sends the request to the external route.
		String isInnerUser = "false";
		if(this.open_internal_external_function.equals("false")){
			isInnerUser = "true";
		}else{
			isInnerUser = CookieHelper.getCookie(request, "isInnerUser");
		}
		
		if ("true".equals(isInnerUser)) {//内部用户
			IPASUserInfo uinfo = null;
			String serviceToValidate = "";
			
			String ticketValue = request.getParameter("ticket");
			StringBuffer val=request.getRequestURL();
			String query = request.getQueryString();
			
			if (debug) {
				SSODebug2.print("", debug);
				SSODebug2.print(" * * * * * * * * * * * * * * * * * * * * * ", debug);
				SSODebug2.print(" >>> INFO: ticketValue: " + ticketValue, debug);
				SSODebug2.print(" >>> INFO: queryString: "
						+ query, debug);
			}
			
			if (ticketValue != null) {			
				
				// Cuts the ticket parameter and everything after it, so the service URL matches
				// the one sent to CAS; for example "a=1&ticket=ST-9&b=2" becomes "a=1".
				if(query.indexOf("&ticket=")>=0){
					query = query.substring(0,query.indexOf("&ticket="));
				}
				
				serviceToValidate = query.startsWith("ticket=") ? val.toString() : val + "?" + query;
							
				String username = null;
				SSODebug2.print(" >>> validateURL: "+validateURL, debug);
				TicketValidator validator = new Cas10TicketValidator(validateURL);
				Assertion assertion = null;
				try {
					SSODebug2.print(" ticket validate: ", debug);
					// Any validation exception is logged and swallowed, leaving username null so
					// the else branch throws IPASInsufficientCredException.
					assertion = validator.validate(ticketValue, serviceToValidate);
					username = assertion.getPrincipal().getName();
					SSODebug2.print(" >>> INFO: username: " + username, debug);
					
					
				} catch (Exception e) {
					SSODebug2.print("Exception=" + e.getMessage(), debug);
				}
				
				if (username != null && username.trim().length() > 0) {
					SSODebug2.print("convertUserName:"+this.convertUserName,debug);
					if (this.convertUserName.equals("true")) {
						try {
							// Passes an empty source and localKey as the target; on failure the
							// CAS name is kept unchanged.
							username = this.convertUser(username, "", this.localKey);
						} catch (Exception e) {
							SSODebug2.print("\u5230SSO\u670d\u52a1\u5668\u8f6c\u6362\u7528\u6237\u540d\u65f6\u53d1\u751f\u9519\u8bef",true);
							SSODebug2.print(e.getMessage(), true);
						}
					}
					uinfo = new IPASUserInfo(username);
					// Rebuilt from the full original query, so the recorded URL still contains the
					// ticket parameter.
					uinfo.setRequestedURL(request.getRequestURL()+ "?" + request.getQueryString());
					
					SSODebug2.print("uinfo.getUserName:"+uinfo.getUserName(), debug);
					SSODebug2.print("uinfo.getRequestedURL:"+uinfo.getRequestedURL(), debug);
					
					return uinfo;
					
				} else {
					SSODebug2.print(" >>> ERROR: CAS-ticket validation",true);
					throw new IPASInsufficientCredException(" >>> ERROR: CAS-ticket validation");
				}
				
				
			} else {
				if (debug) {
					SSODebug2.print(" >>> INFO: CAS-ticket missing!!", debug);
				}
				
				throw new IPASInsufficientCredException(" CAS-ticket missing!! ");
			}
			
		} else {//外部用户
			SSODebug2.print("isOutterUser:true",debug);
			IPASUserInfo userinfo = null;
			
			try {
				userinfo = ssoServerAuth.authenticate(request);
			} catch (IPASAuthException e) {
				SSODebug2.print("ssoServerAuth.authenticate IPASAuthException ERROR:" + e.getMessage(),true);
				SSODebug2.print(e.getStackTrace().toString(),true);
				// Rethrown as a new exception carrying only the message.
				throw new IPASAuthException(e.getMessage());
			} catch (IPASInsufficientCredException e) {
				SSODebug2.print("ssoServerAuth.authenticate IPASInsufficientCredException ERROR:" + e.getMessage(),true);
				SSODebug2.print(e.getStackTrace().toString(),true);
				throw new IPASInsufficientCredException(e.getMessage());
			}
			SSODebug2.print("uinfo.getUserName:"+userinfo.getUserName(), debug);
			SSODebug2.print("uinfo.getRequestedURL:"+userinfo.getRequestedURL(), debug);
			return userinfo;
			}
		}
		
		/**
		 * 远程转换用户名
		 * @param userName
		 * @param from
		 * @param to
		 * @return  convertresult
		 */
		private String convertUser(String userName, String from, String to) throws HttpException, IOException{
			
			SSODebug2.print("convertUser:"+userName,debug);
			
			// A null or empty name returns null without any HTTP call.
			if(userName!=null && !"".equals(userName)){
				String url = this.serverAddress;
				
				// Fills the ${FROM}, ${TO} and ${USERNAMES} placeholders in the serverAddress
				// template. Only the user name is URL-encoded; for example "a b" is inserted as
				// "a+b".
				url = StringUtil.replace(url, "${FROM}", from);
				
				url = StringUtil.replace(url, "${TO}", to);
				
				url = StringUtil.replace(url, "${USERNAMES}", URLEncoder.encode(userName,"UTF-8"));
				
				SSODebug2.print("convertUrl:"+url, debug);
				
				String result = this.getHttpResponseContent(url);
				// A non-200 reply gives null from getHttpResponseContent. Together with an empty
				// body or one starting with "ERROR_", that keeps the original name; any other
				// trimmed body becomes the new name.
				if(StringUtil.isNull(result) || result.startsWith("ERROR_")){
					
					SSODebug2.print("\u8f6c\u6362\u7528\u6237\u65f6\u53d1\u751f\u9519\u8bef\uff0c\u4e0d\u5bf9\u7528\u6237\u8fdb\u884c\u8f6c\u6362\uff0c\u9519\u8bef\u4fe1\u606f\uff1a"+result,debug);
					
					return userName;
				}else{
					
					SSODebug2.print("convertresult:"+result, true);
					
					return result;
				}
			}
			return null;
		}
		
		/**
		 * 
		 * Gets the user credential page
		 * 
		 * @param request
		 *            request
		 * @param text
		 *            text
		 * @return URL
		 */
		public URL getUserCredentialPage(HttpServletRequest request, String text){	
			// Reads the cookie directly, without checking open_internal_external_function. A
			// "true" cookie gives null; otherwise the login page comes from SSOServerAuth, which
			// is called once for the log and again for the result.
			String isInnerUser = CookieHelper.getCookie(request, "isInnerUser");
			if ("true".equals(isInnerUser)) {
				SSODebug2.print("getUserCredentialPage null", debug);
				return null;
			}
			SSODebug2.print("getUserCredentialPage:"+ssoServerAuth.getUserCredentialPage(request, text), debug);
			return ssoServerAuth.getUserCredentialPage(request, text);
		}

		/**
	        *
	        * 判断用户名是否在oid中存在
	        *
	        * @param name
	        * @return String
	        */
		private String checkForOIDEntry(String name) {
			// Finds the first entry under OIDRootContext whose cn matches and returns the text
			// after the first "=" of its relative name, so "cn=jdoe" gives "jdoe". Returns null
			// when nothing matches or a NamingException occurs.
			String username = null;
			try {
				Attributes attrs = new BasicAttributes(true);
				attrs.put("cn", name);
				NamingEnumeration answers = null;
				SearchResult sr = null;
				answers = ctx.search(OIDRootContext, attrs);
				if (answers.hasMore()) {
					sr = (SearchResult) answers.next();
					if (sr != null) {
						username = sr.getName().substring(
								sr.getName().indexOf("=") + 1);
					}
				}
				return username;
			} 
			catch (NamingException e) {
				SSODebug2.print(e, debug);
			}
			return null;
		}
	
	/**
	 * 读取配置文件信息
	 * @param prop
	 * @param key
	 * @return
	 */
	public String getConfigProperty(Properties prop,String key)throws ServletException{
		// Null and empty values are both treated as missing, and the ServletException message
		// names the key.
		String value = prop.getProperty(key);
		if (value == null || "".equals(value)) {
			throw new ServletException("SSO\u5ba2\u6237\u7aef\u914d\u7f6e\u6587\u4ef6\u4e2d\uff0c\u672a\u914d\u7f6e"+key+"\u5c5e\u6027");
		}else{
			return value;
		}
	}
	
	/**
	 * 获取http请求的返回结果
	 * 
	 * @param accessURL
	 * @return 返回内容；状态码不是200时返回null
	 * @throws IOException
	 * @throws HttpException
	 * @throws UnsupportedEncodingException
	 */
	public String getHttpResponseContent(String accessURL)
			throws IOException,HttpException,UnsupportedEncodingException {
		// 1. 构造 访问http 服务client
		HttpClient httpClient = new HttpClient();
		// 2.构造 GET方法实例
		GetMethod getMethod = new GetMethod(accessURL);
	    // 3. 使用系统提供的默认的恢复策略
		
		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
	    // 4. 执行GET方法
	    byte[] responseBody;
	    // The finally block releases the connection on the non-200 return and on exceptions as
	    // well as on success.
	    try {
		    int statusCode = httpClient.executeMethod(getMethod);
		    // Any status other than 200 yields null, which callers treat as "no result".
		    if(statusCode!=HttpStatus.SC_OK){
		    	SSODebug2.print("GET\u65b9\u6cd5\u6267\u884c\u5931\u8d25\uff1a "+getMethod.getStatusLine(),debug);
		    	return null;
		    }
		    responseBody = getMethod.getResponseBody();//读取为字节 数组
	    } finally {
		    // 5.  释放连接
		    getMethod.releaseConnection();
	    }
	    // 6.  处理内容
	    String result = new String(responseBody,"UTF-8");
	    // The body is decoded as UTF-8 and trimmed, so a trailing newline does not end up in a
	    // converted user name.
	    if(result!=null){
	    	result = result.trim();
	    }
		return result;
	}
	
	/**
	 * 获取起始页面
	 */
	public String getOriginUrl(HttpServletRequest httpservletrequest) {
		
		String originUrl = null;

		SSODebug2.print("getOriginUrl",debug);

		String siteID = null;

		try {

			// The request must carry site2pstoretoken; only its first value is used.
			String site2pstoretoken = httpservletrequest
					.getParameterValues("site2pstoretoken")[0];

			SSODebug2.print("site2pstoretoken:" + site2pstoretoken,debug);
			// The site ID parsed from the token selects the partner configuration through the
			// static AuthUtil.confReader, and that partner's success URL is returned. An invalid
			// token or a configuration error is logged and gives null.
			siteID = PartnerTokenParser.getSiteID(site2pstoretoken);

			SSODebug2.print(" Partner Site ID: " + siteID, true);

			SSODebug2.print(" AuthUtil.confReader: "
					+ AuthUtil.confReader, true);

			PartnerConfiguration partnerconfiguration = AuthUtil.confReader
					.getPartnerConfiguration(siteID);

			String url = partnerconfiguration.getSuccessUrl();

			SSODebug2.print(" Created redirection URL: " + url,
			true);

			originUrl = url;

		} catch (InvalidTokenException e) {
			e.printStackTrace();
			SSODebug2.print(e.getMessage(), true);

		} catch (ConfigurationException e) {
			e.printStackTrace();
			SSODebug2.print(e.getMessage(), true);

		}
		return originUrl;

	}
	
	public String getUrl(HttpServletRequest request){
		String strBackUrl = "http://" + request.getServerName() // 服务器地址
					  + ":" 
		              + request.getServerPort()           // 端口号
		              + request.getContextPath()          // 项目名称
		              + request.getServletPath()
		              + "?"
		              + request.getQueryString();
		return strBackUrl;
	}
}
