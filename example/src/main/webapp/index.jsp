<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>Signed-in user: ${sessionScope.userId}</p>
<p>Forwarded form user name: ${requestScope.formUser}, password: ${requestScope.formPassword}</p>
<p><a href="login">Sign in</a> | <a href="formLogin">Sign in with form fields</a> | <a href="logout">Sign out</a></p>
</body></html>
