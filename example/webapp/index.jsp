<%@ page contentType="text/html;charset=UTF-8" import="com.selnotix.sso.client.EKPSSOUserData" %>
<%
    // ?login=NAME: the application logs NAME in itself
    EKPSSOUserData userData = EKPSSOUserData.getInstance();
    if (request.getParameter("login") != null)
        userData.setCurrentUsername(request.getParameter("login"));
%>
<p>current user: <%= userData.getCurrentUsername() %></p>
<p>changed: <%= userData.isUserChanged() %></p>
