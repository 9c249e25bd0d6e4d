/*
 * Validates a service token by requesting the validation URL with the token and caller endpoint as
 * query parameters and SAX-parsing the XML reply into a Handler. Any failure in building the URL,
 * connecting or parsing is stored as the Handler's exception text rather than thrown.
 */
package org.lorvalix.cas.client.login.tokenValidate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.lorvalix.cas.client.Constants;
import org.lorvalix.cas.client.login.Handler;

public class URLServiceTokenValidator implements ServiceTokenValidate {

	public Object validate(String tokenId, String validateUrl, String endpoint) {
		InputStream is = null;
		Handler handler = new Handler();
		try {
			// Only the token is URL-encoded; the endpoint goes in as given, and a null token
			// appears as the text "null".
			URL u = new URL(new StringBuffer(String.valueOf(validateUrl)).append("?")
					.append(Constants.SERVICE_TOKEN).append("=")
					.append(tokenId == null ? null : URLEncoder.encode(tokenId, "UTF-8")).append("&")
					.append(Constants.SERVICE_INVOKE_APP).append("=")
					.append(endpoint).toString());
			URLConnection uc = u.openConnection();
			is = uc.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, handler);
		} catch (Exception e) {
			e.printStackTrace();
			handler.setException(e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return handler;
	}

}
