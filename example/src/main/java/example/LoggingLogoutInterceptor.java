package example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lorvalix.cas.client.logout.LogoutInterceptor;

/** The example's own interceptor: logs the user before and after the session ends. */
public class LoggingLogoutInterceptor implements LogoutInterceptor {

	public void preHandle(HttpServletRequest req, HttpServletResponse resp) {
		req.getServletContext().log("signing out " + req.getSession().getAttribute("userId"));
	}

	public void postHandle(HttpServletRequest req, HttpServletResponse resp) {
		req.getServletContext().log("signed out, session ended: " + (req.getSession(false) == null));
	}
}
