/*
 * Hooks LogoutServlet calls around session invalidation: preHandle before it, postHandle after.
 */
package org.lorvalix.cas.client.logout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LogoutInterceptor {
	
	public void preHandle(HttpServletRequest req, HttpServletResponse resp);
	
	public void postHandle(HttpServletRequest req, HttpServletResponse resp);
}
