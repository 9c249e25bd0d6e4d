/*
 * Servlet that ends this application's login session and, unless told not to, sends the browser to
 * the CAS logout URL so other applications are logged out too. init optionally looks up a
 * LogoutInterceptor bean in the Spring web application context by the class named in the
 * logoutInterceptor parameter. service reads the service token first, then runs preHandle,
 * invalidates the session and runs postHandle, and redirects only when the CAS_CLIENT_LOGOUT_SN
 * parameter is absent or empty.
 */
package org.lorvalix.cas.client.logout;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.lorvalix.cas.client.Constants;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LogoutServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private LogoutInterceptor logoutInterceptor;
	private String cas_logout_url;
	private String serverName;
	
	public void init(ServletConfig config) throws ServletException {
		cas_logout_url = config.getInitParameter("cas_logout_url");
		serverName = config.getInitParameter("serverName");
		String logoutInterceptorString = config.getInitParameter("logoutInterceptor");
		if(logoutInterceptorString != null && !logoutInterceptorString.equals("")){
			ApplicationContext ctx = getContext(config);
			String beanName = null;
			Class interceptorClass = null;
			try {
				interceptorClass = Class.forName(logoutInterceptorString);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
			// Both flags true include non-singleton beans and allow eager init; when several beans
			// match, the first key the map yields is used.
			Map beans = ctx.getBeansOfType(interceptorClass, true, true);
			if (beans.size() == 0) {
				throw new ServletException(
						new StringBuffer("Bean context must contain at least one bean of type ").append(logoutInterceptorString).toString());
			}
			beanName = (String) beans.keySet().iterator().next();
			logoutInterceptor = (LogoutInterceptor) ctx.getBean(beanName);
		}
	}
	
	/**
	 * 注销本地会话；若请求中不含CAS_CLIENT_LOGOUT_SN参数，则重定向至cas server注销其他系统。
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) {
		// getSession(true) creates a session if none exists, in which case the token read next is
		// null and the redirect sends an empty serviceTokenId.
		HttpSession session = req.getSession(true);
		// Read before invalidation, because an invalidated session's attributes can no longer be
		// read.
		String serviceTokenId = (String) session.getAttribute(Constants.SERVICE_TOKEN);
		preHandle(req, resp);
		invalidateSession(req, resp);
		postHandle(req, resp);
		String casLogoutSn = req.getParameter(Constants.CAS_CLIENT_LOGOUT_SN);
		if(casLogoutSn == null || casLogoutSn.equals("")){
			logoutOthers(req, resp, serviceTokenId);
		}
	}
	
	public void preHandle(HttpServletRequest req, HttpServletResponse resp){
		if(logoutInterceptor != null){
			logoutInterceptor.preHandle(req, resp);
		}
	};
	
	public void postHandle(HttpServletRequest req, HttpServletResponse resp){
		if(logoutInterceptor != null){
			logoutInterceptor.postHandle(req, resp);
		}
	};
	
	public void invalidateSession(HttpServletRequest req, HttpServletResponse resp) {
		HttpSession session = req.getSession();
		if (session != null) {
			session.invalidate();
		}
	}
	public void logoutOthers(HttpServletRequest req,
			HttpServletResponse resp, String serviceTokenId) {
		String url = resp.encodeRedirectURL(new StringBuffer(String.valueOf(cas_logout_url)).append("?")
			.append("serviceTokenId")
			.append("=")
			.append(serviceTokenId == null ? "" : serviceTokenId).append("&")
			.append("serviceURL")
			.append("=")
			.append(getServiceURL(req, resp)).toString());
		try {
			resp.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected ApplicationContext getContext(ServletConfig config) {
		return getWebApplicationContext(config.getServletContext());
	}
	
	private WebApplicationContext getWebApplicationContext(ServletContext sc) {
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(sc);
		if (wac == null) {
			// Thrown when no root web application context is registered in the servlet context, so
			// init fails whenever an interceptor is configured.
			throw new IllegalStateException("No WebApplicationContext found: no ContextLoaderListener registered?");
		}
		return wac;
	}
	
	private String getServiceURL(HttpServletRequest req, HttpServletResponse resp){
		return new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).toString();
	}
}
