<%@ page contentType="text/html;charset=UTF-8" import="com.selnotix.sso.client.oracle.SSOAuthenticator" %>
<% SSOAuthenticator authenticator = new SSOAuthenticator(); %>
<p>origin URL: <%= authenticator.getOriginUrl(request) %></p>
<p>back URL: <%= authenticator.getUrl(request) %></p>
