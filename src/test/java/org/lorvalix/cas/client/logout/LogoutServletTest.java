/*
 * Tests LogoutServlet together with the Spring root web application context it reads at init. Each
 * test registers beans, refreshes the context and then builds the servlet, whose logoutInterceptor
 * parameter names a type to look up as a bean. A request carries a session holding token T1 and
 * user alice. The tests check the interceptor's call order around session invalidation, the
 * redirect to CAS logout, and the CAS-initiated logout that only ends the session.
 */
package org.lorvalix.cas.client.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.lorvalix.cas.client.Constants;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class LogoutServletTest {

	/**
	 * Records each call so the test can check order: preHandle still sees the user in the session,
	 * and postHandle checks with getSession(false) whether it has been invalidated.
	 */
	public static class RecordingInterceptor implements LogoutInterceptor {
		final List<String> calls = new ArrayList<String>();

		public void preHandle(HttpServletRequest req, HttpServletResponse resp) {
			calls.add("pre " + req.getSession().getAttribute("userId"));
		}

		public void postHandle(HttpServletRequest req, HttpServletResponse resp) {
			calls.add("post, session ended: " + (req.getSession(false) == null));
		}
	}

	private MockServletContext servletContext;
	private StaticWebApplicationContext ctx;

	@Before
	public void setUp() {
		servletContext = new MockServletContext();
		ctx = new StaticWebApplicationContext();
		ctx.setServletContext(servletContext);
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
	}

	private LogoutServlet servlet(String interceptorType) throws ServletException {
		MockServletConfig config = new MockServletConfig(servletContext);
		config.addInitParameter("cas_logout_url", "http://cas/logout");
		config.addInitParameter("serverName", "http://app");
		// A type name, not a bean name; the servlet must find a bean of this type in the context,
		// or init fails.
		config.addInitParameter("logoutInterceptor", interceptorType);
		LogoutServlet servlet = new LogoutServlet();
		servlet.init(config);
		return servlet;
	}

	private MockHttpServletRequest request() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ctx/logout");
		req.setContextPath("/ctx");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(Constants.SERVICE_TOKEN, "T1");
		session.setAttribute("userId", "alice");
		req.setSession(session);
		return req;
	}

	@Test
	public void logoutRunsInterceptorAndSignsOutEverywhere() throws Exception {
		// refresh must come before the servlet is built, since the bean lookup happens in init.
		ctx.registerSingleton("interceptor", RecordingInterceptor.class);
		ctx.refresh();
		// The interface name is given, and RecordingInterceptor is found because it implements it.
		LogoutServlet servlet = servlet(LogoutInterceptor.class.getName());
		MockHttpServletRequest req = request();
		MockHttpSession session = (MockHttpSession) req.getSession();
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		assertTrue(session.isInvalid());
		assertEquals("[pre alice, post, session ended: true]", ctx.getBean(RecordingInterceptor.class).calls.toString());
		// Built from cas_logout_url, the session's token as serviceTokenId, and serverName plus
		// context path "/ctx" as serviceURL.
		assertEquals("http://cas/logout?serviceTokenId=T1&serviceURL=http://app/ctx", resp.getRedirectedUrl());

		// CAS signing this application out: the local session ends, no redirect
		req = request();
		session = (MockHttpSession) req.getSession();
		// A CAS_CLIENT_LOGOUT_SN parameter marks a logout started by CAS for token T1: the session
		// ends, but there is no redirect.
		req.setParameter(Constants.CAS_CLIENT_LOGOUT_SN, "T1");
		resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		assertTrue(session.isInvalid());
		assertNull(resp.getRedirectedUrl());
	}

	@Test
	public void interceptorTypeWithoutBeanFailsInit() throws Exception {
		// Only an ArrayList bean exists, so no LogoutInterceptor can be found.
		ctx.registerSingleton("other", ArrayList.class);
		ctx.refresh();
		// Both an interface with no matching bean and a class name that cannot be loaded must make
		// init throw ServletException.
		for (String type : new String[] { LogoutInterceptor.class.getName(), "example.MissingInterceptor" }) {
			try {
				servlet(type);
				fail(type + " was accepted");
			} catch (ServletException expected) {
			}
		}
	}
}
