/*
 * Servlet that admits a user to this web application once a CAS server vouches for a service
 * token. service takes the token from the request parameter or else the session, validates it
 * against serviceValidationUrl through ServiceTokenValidatorFactory, and on success stores login
 * state in the session before forwarding or redirecting to the configured url. With no token, or a
 * rejected one, it redirects the browser to globalValidationUrl, passing the current URL and
 * context URL so the server can send the user back. init must run first, since every URL is built
 * from its parameters.
 */
package org.lorvalix.cas.client.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.lorvalix.cas.client.Constants;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String globalValidationUrl;
	private String serviceValidationUrl;
	private String serverName;
	private String url;
	public static String AUTHENTICATION_URL;
	/**
	 * Set only by init; any value other than a case-insensitive "true", including a missing
	 * parameter, leaves it false.
	 */
	private boolean isServiceAuthentication = false;
	/**
	 * 表单提交字段名
	 */
	public static String FORM_USER_ID_KEY;
	/**
	 * Static, like AUTHENTICATION_URL and FORM_USER_ID_KEY, so each init call overwrites the value
	 * shared by every instance.
	 */
	public static String FORM_PASSWORD_KEY;
	
	public String cas_user_id_key;

	public LoginServlet() {
		super();

	}

	public void init(ServletConfig config) {
		globalValidationUrl = config.getInitParameter("globalValidationUrl");
		serverName = config.getInitParameter("serverName");
		serviceValidationUrl = config.getInitParameter("serviceValidationUrl");
		url = config.getInitParameter("url");
		AUTHENTICATION_URL = config.getInitParameter("AUTHENTICATION_URL");
		cas_user_id_key = config.getInitParameter("cas_user_id_key");
		FORM_USER_ID_KEY = config.getInitParameter("FORM_USER_ID_KEY");
		FORM_PASSWORD_KEY = config.getInitParameter("FORM_PASSWORD_KEY");
		String isServiceAuthenticationString = config.getInitParameter(
				"isServiceAuthentication");

		if ("true".equalsIgnoreCase(isServiceAuthenticationString)) {
			isServiceAuthentication = true;
		}
	}
	/**
	 * 分支1：serviceToken存在，向cas server校验合法性,校验通过进入业务系统
	 * 分支2：serviceToken不存在，跳转至cas server进行全局登录验证
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		String serviceURL = getServiceURL(req, resp);
		String serviceContextURL = getServiceContextURL(req, resp);
		HttpSession session = req.getSession();
		// A token in the request takes precedence over one remembered in the session, so a fresh
		// token from the server replaces a stale one.
		String serviceTokenId = req.getParameter(Constants.SERVICE_TOKEN);
		//校验serviceToken
		if (serviceTokenId == null || serviceTokenId.equals("")) {
			serviceTokenId = (String) session
					.getAttribute(Constants.SERVICE_TOKEN);
			if(serviceTokenId == null || serviceTokenId.equals("")){
				redirectToCASGlobalValidation(req, resp, serviceURL,serviceContextURL);
				return;
			}
		}
		Receipt receipt = validateService(serviceTokenId, new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).toString());
		// Only an empty-string exception passes; a null one, from a reply without a cas:exception
		// element, also reaches the throw.
		if(!"".equals(receipt.getException())){
			throw new RuntimeException(receipt.getException());
		}
		//校验通过
		if(receipt.isAuthenticationSuccess()){
			session.setAttribute(Constants.CAS_CLIENT_LOGIN, "true");
			session.setAttribute(Constants.SERVICE_TOKEN, serviceTokenId);
			session.setAttribute(cas_user_id_key, receipt.getCasUserId());
			session.setAttribute("serviceURL", serviceURL);
			session.setAttribute("serviceContextURL", serviceContextURL);
			// Forwarding keeps the request, so the form credentials reach url as request
			// attributes; the redirect branch starts a new request and carries only the session
			// state.
			if(isServiceAuthentication){
				req.setAttribute(FORM_USER_ID_KEY, receipt.getJ_username());
				req.setAttribute(FORM_PASSWORD_KEY, receipt.getJ_password());
				render(req, resp, url);
			} else {
				resp.sendRedirect(resp
						.encodeRedirectURL(new StringBuffer(String.valueOf(req
								.getContextPath())).append(url).toString()));
			}
		} else {
			//校验不通过跳转至cas server全局登录验证
			redirectToCASGlobalValidation(req, resp, serviceURL,serviceContextURL);
		}
	}

	private void render(HttpServletRequest req, HttpServletResponse resp,
			String url) throws ServletException, IOException {
		// Exceptions from forward are printed and then rethrown unchanged.
		RequestDispatcher rd = req.getRequestDispatcher(url);
		try {
			rd.forward(req, resp);
		} catch (ServletException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
	}

	
	/**
	 * @param serviceTokenId serviceToken_id
	 * @param endpoint 本站点的上下文地址
	 * @return 校验结果Receipt，包含：
	 * 	1、isAuthenticationSuccess 是否登录成功
	 * 	2、casUserId 单点登录用户名
	 * 	3、j_username、j_password 表单登录用户名和密码
	 * 	4、exception 校验异常信息
	 */
	public Receipt validateService(String serviceTokenId, String endpoint){
		return ServiceTokenValidatorFactory.validate(serviceTokenId, serviceValidationUrl, endpoint);
	}
	/**
	 * 重定向到CAS全局登录验证
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @param serviceURL 登录成功后,cas server端在用户完成本站点的登录验证后必须要重定向到该地址，如果没有该地址，不知道应该跳转到那个页面。
	 * @param serviceContextURL 本站点的上下文地址
	 */
	private void redirectToCASGlobalValidation(HttpServletRequest req,
			HttpServletResponse resp, String serviceURL, String serviceContextURL) throws UnsupportedEncodingException {
		String url = new StringBuffer(String.valueOf(globalValidationUrl)).append("?")
			.append("serviceURL")
			.append("=")
			.append(URLEncoder.encode(serviceURL, "UTF-8")).append("&")
			.append("serviceContextURL")
			.append("=")
			.append(URLEncoder.encode(serviceContextURL, "UTF-8")).toString();
		// An IOException from the redirect is printed and not rethrown.
		try {
			resp.sendRedirect(resp.encodeRedirectURL(url));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取请求的正确的URL（去掉含serviceToken的查询串）
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 */
	private String getServiceURL(HttpServletRequest req, HttpServletResponse resp){
		// Any query string containing SERVICE_TOKEN is dropped whole, not just that parameter:
		// "?page=2&SERVICE_TOKEN=abc" yields the bare servlet URL, losing page=2.
		String queryString = req.getQueryString();
		if(queryString == null){
			return new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).append(req.getServletPath()).toString();
		} else if(queryString.indexOf(Constants.SERVICE_TOKEN) == -1){
			return new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).append(req.getServletPath()).append("?").append(req.getQueryString()).toString();
		} else {
			return new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).append(req.getServletPath()).toString();
		}
	}
	
	private String getServiceContextURL(HttpServletRequest req, HttpServletResponse resp){
		return new StringBuffer(String.valueOf(serverName)).append(req.getContextPath()).toString();
	}
}//end class
