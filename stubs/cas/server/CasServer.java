/*
 * CAS server stand-in: not the real sign-in service, only a plain one that lets the client run,
 * written from the client's calls, on the JDK's built-in HTTP server.
 *   /login     GET: sign-in form; POST: issues a random token and redirects to serviceURL with SERVICE_TOKEN
 *   /validate  SERVICE_TOKEN, SERVICE_INVOKE_APP: the XML that org.lorvalix.cas.client.login.Handler reads
 *   /logout    serviceTokenId, serviceURL: forgets the token and redirects to serviceURL
 * Any user name and password are accepted. Start: java stubs/cas/server/CasServer.java PORT
 */
package cas.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {

	// token -> user name, password, serviceContextURL it was issued for
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", CasServer::login);
		server.createContext("/validate", CasServer::validate);
		server.createContext("/logout", CasServer::logout);
		server.start();
		return server;
	}

	private static void login(HttpExchange x) throws IOException {
		Map<String, String> p = params(x);
		if ("POST".equals(x.getRequestMethod())) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, new String[] { p.get("username"), p.get("password"), String.valueOf(p.get("serviceContextURL")) });
			String serviceURL = p.get("serviceURL");
			redirect(x, new StringBuffer(serviceURL).append(serviceURL.indexOf('?') == -1 ? "?" : "&")
					.append("SERVICE_TOKEN=").append(token).toString());
			return;
		}
		send(x, "text/html", new StringBuffer("<form method=\"post\">User <input name=\"username\"> ")
				.append("Password <input type=\"password\" name=\"password\">")
				.append("<input type=\"hidden\" name=\"serviceURL\" value=\"").append(escape(p.get("serviceURL"))).append("\">")
				.append("<input type=\"hidden\" name=\"serviceContextURL\" value=\"").append(escape(p.get("serviceContextURL"))).append("\">")
				.append("<input type=\"submit\" value=\"Sign in\"></form>").toString());
	}

	private static void validate(HttpExchange x) throws IOException {
		Map<String, String> p = params(x);
		String[] user = tokens.get(String.valueOf(p.get("SERVICE_TOKEN")));
		String exception = "";
		if (user != null && !user[2].equals(p.get("SERVICE_INVOKE_APP"))) {
			exception = "SERVICE_TOKEN was not issued to " + p.get("SERVICE_INVOKE_APP");
			user = null;
		}
		StringBuffer xml = new StringBuffer("<cas:serviceResponse xmlns:cas=\"urn:cas\"><cas:isAuthenticationSuccess>")
				.append(user != null).append("</cas:isAuthenticationSuccess>");
		if (user != null) {
			xml.append("<cas:casUserId>").append(escape(user[0])).append("</cas:casUserId>")
					.append("<cas:j_username>").append(escape(user[0])).append("</cas:j_username>")
					.append("<cas:j_password>").append(escape(user[1])).append("</cas:j_password>");
		}
		xml.append("<cas:exception>").append(escape(exception)).append("</cas:exception></cas:serviceResponse>");
		send(x, "text/xml", xml.toString());
	}

	private static void logout(HttpExchange x) throws IOException {
		Map<String, String> p = params(x);
		tokens.remove(String.valueOf(p.get("serviceTokenId")));
		redirect(x, p.get("serviceURL"));
	}

	/** Query string and, for a POST, the form body. */
	private static Map<String, String> params(HttpExchange x) throws IOException {
		StringBuffer raw = new StringBuffer(String.valueOf(x.getRequestURI().getRawQuery()));
		if ("POST".equals(x.getRequestMethod())) {
			raw.append("&").append(new BufferedReader(new InputStreamReader(x.getRequestBody(), "UTF-8")).readLine());
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw.toString().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void redirect(HttpExchange x, String location) throws IOException {
		x.getResponseHeaders().set("Location", location);
		x.sendResponseHeaders(302, -1);
		x.close();
	}

	private static void send(HttpExchange x, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
