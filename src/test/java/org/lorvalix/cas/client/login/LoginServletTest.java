/*
 * Tests LoginServlet and ServiceTokenValidatorFactory against a CAS server started in-process on a
 * free port. Tokens come from a real POST to its /login form, so each test first signs a user in
 * and then hands the token to the servlet through mock requests. The servlet helper builds an
 * instance from the shared casUrl, and the get helper drives one request with an optional token.
 * Tests cover two modes: redirect mode, where a missing or refused token sends the browser to CAS
 * and a good one fills the session, and service authentication, where the form fields are
 * forwarded as request attributes.
 */
package org.lorvalix.cas.client.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorvalix.cas.client.Constants;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

import cas.server.CasServer;

import com.sun.net.httpserver.HttpServer;

public class LoginServletTest {

	private static final String APP = "http://app/ctx";
	/**
	 * APP as it appears inside a query parameter, with ':' and '/' percent-encoded; the expected
	 * redirect URLs are built from it.
	 */
	private static final String ENCODED_APP = "http%3A%2F%2Fapp%2Fctx";
	private static HttpServer cas;
	private static String casUrl;

	@BeforeClass
	public static void startCas() throws IOException {
		// Port 0 lets the OS pick a free port; casUrl is then built from the port actually bound,
		// so every servlet and sign-in below talks to this one server.
		cas = CasServer.start(0);
		casUrl = "http://localhost:" + cas.getAddress().getPort();
	}

	@AfterClass
	public static void stopCas() {
		cas.stop(0);
	}

	/**
	 * A null isServiceAuthentication selects redirect mode in these tests. serverName plus the
	 * request's context path "/ctx" forms the application URL that CAS checks a token against.
	 */
	private static LoginServlet servlet(String isServiceAuthentication, String serverName) {
		MockServletConfig config = new MockServletConfig();
		config.addInitParameter("globalValidationUrl", casUrl + "/login");
		config.addInitParameter("serviceValidationUrl", casUrl + "/validate");
		config.addInitParameter("serverName", serverName);
		config.addInitParameter("url", "/home.jsp");
		config.addInitParameter("cas_user_id_key", "userId");
		config.addInitParameter("FORM_USER_ID_KEY", "formUser");
		config.addInitParameter("FORM_PASSWORD_KEY", "formPassword");
		config.addInitParameter("isServiceAuthentication", isServiceAuthentication);
		LoginServlet servlet = new LoginServlet();
		servlet.init(config);
		return servlet;
	}

	/** Signs in at the stand-in's form as a browser would; returns the token it redirects back with. */
	private static String signIn(String user, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(casUrl + "/login").openConnection();
		// Redirects are not followed so that the Location header, which carries the issued token,
		// can be read.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + user + "&password=" + password
				+ "&serviceURL=" + APP + "/login&serviceContextURL=" + APP).getBytes("UTF-8"));
		String location = c.getHeaderField("Location");
		// Takes everything after SERVICE_TOKEN=, so it relies on the token being the last
		// parameter in Location.
		return location.substring(location.indexOf("SERVICE_TOKEN=") + "SERVICE_TOKEN=".length());
	}

	private static MockHttpServletResponse get(LoginServlet servlet, MockHttpSession session, String token) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ctx/login");
		req.setContextPath("/ctx");
		req.setServletPath("/login");
		req.setSession(session);
		// A null token sends no parameter at all, while an empty string sends an empty one; both
		// cases are tested.
		if (token != null) {
			req.setQueryString(Constants.SERVICE_TOKEN + "=" + token);
			// Both the query string and the parameter are set, because the mock request does not
			// parse one from the other.
			req.setParameter(Constants.SERVICE_TOKEN, token);
		}
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return resp;
	}

	@Test
	public void redirectModeSignsInThroughCas() throws Exception {
		LoginServlet servlet = servlet(null, "http://app");
		String signIn = casUrl + "/login?serviceURL=" + ENCODED_APP + "%2Flogin&serviceContextURL=" + ENCODED_APP;
		// With no token, or an empty one, the servlet redirects to the sign-in URL: serviceURL is
		// APP + "/login" and serviceContextURL is APP, each encoded.
		assertEquals(signIn, get(servlet, new MockHttpSession(), null).getRedirectedUrl());
		assertEquals(signIn, get(servlet, new MockHttpSession(), "").getRedirectedUrl());
		// the request's own query string reaches CAS whole
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ctx/login");
		req.setContextPath("/ctx");
		req.setServletPath("/login");
		req.setQueryString("a=1&b=2");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		// The query string is appended to serviceURL after '?' and then encoded as a whole, so
		// "a=1&b=2" arrives as %3Fa%3D1%26b%3D2.
		assertEquals(casUrl + "/login?serviceURL=" + ENCODED_APP + "%2Flogin%3Fa%3D1%26b%3D2&serviceContextURL=" + ENCODED_APP,
				resp.getRedirectedUrl());

		String token = signIn("alice", "secret");
		MockHttpSession session = new MockHttpSession();
		// A valid token redirects to the context path plus the url init parameter. The session
		// keeps the token, the user under the cas_user_id_key name "userId", and both service
		// URLs.
		assertEquals("/ctx/home.jsp", get(servlet, session, token).getRedirectedUrl());
		assertEquals(token, session.getAttribute(Constants.SERVICE_TOKEN));
		assertEquals("alice", session.getAttribute("userId"));
		assertEquals(APP + "/login", session.getAttribute("serviceURL"));
		assertEquals(APP, session.getAttribute("serviceContextURL"));
		// the session's token is validated again on the next request
		assertEquals("/ctx/home.jsp", get(servlet, session, null).getRedirectedUrl());
		// a new token is taken over one that CAS no longer knows
		session.setAttribute(Constants.SERVICE_TOKEN, "expired");
		token = signIn("alice", "secret");
		assertEquals("/ctx/home.jsp", get(servlet, session, token).getRedirectedUrl());
		assertEquals(token, session.getAttribute(Constants.SERVICE_TOKEN));
	}

	@Test
	public void refusedTokensDoNotSignIn() throws Exception {
		LoginServlet servlet = servlet(null, "http://app");
		MockHttpSession session = new MockHttpSession();
		// CAS does not know the token "unknown", so the user is sent back to sign in and no user
		// id is stored.
		assertTrue(get(servlet, session, "unknown").getRedirectedUrl().startsWith(casUrl + "/login?"));
		assertEquals(null, session.getAttribute("userId"));

		try {
			get(servlet(null, "http://other"), new MockHttpSession(), signIn("alice", "secret"));
			fail("a token issued to another application was accepted");
		} catch (RuntimeException e) {
			assertEquals("SERVICE_TOKEN was not issued to http://other/ctx", e.getMessage());
		}
	}

	@Test
	public void serviceAuthenticationForwardsFormFields() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ctx/login");
		req.setContextPath("/ctx");
		// In service-authentication mode no servlet path is set, and the forward goes to
		// "/home.jsp" without the context path.
		req.setParameter(Constants.SERVICE_TOKEN, signIn("bob", "pw"));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet("true", "http://app").service(req, resp);
		assertEquals("/home.jsp", resp.getForwardedUrl());
		// The CAS user name and password are placed as request attributes under the configured
		// FORM_USER_ID_KEY and FORM_PASSWORD_KEY names.
		assertEquals("bob", req.getAttribute("formUser"));
		assertEquals("pw", req.getAttribute("formPassword"));
		assertEquals("bob", req.getSession().getAttribute("userId"));
	}

	@Test
	public void validateReturnsReceipt() throws Exception {
		// Arguments are the token, the validation URL and the application URL that the token must
		// have been issued for.
		Receipt receipt = ServiceTokenValidatorFactory.validate(signIn("carol", "pw"), casUrl + "/validate", APP);
		assertTrue(receipt.isAuthenticationSuccess());
		assertEquals("carol", receipt.getCasUserId());
		assertEquals("pw", receipt.getJ_password());
		assertEquals("", receipt.getException());
		// a CAS server that cannot be reached signs no one in
		assertFalse(ServiceTokenValidatorFactory.validate("t", "http://localhost:1/validate", APP).isAuthenticationSuccess());
	}
}
