/*
 * SAX content handler that collects the text of a CAS validation reply: startElement clears the
 * text buffer, characters appends each chunk, and endElement stores the trimmed text in the field
 * matching the element's qualified name. Fields stay null, or false, for elements the reply lacks,
 * and ServiceTokenValidatorFactory reads the getters after parsing finishes.
 */
package org.lorvalix.cas.client.login;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Handler extends DefaultHandler {

	private static final String IS_AUTHENTICATION_SUCCESS = "cas:isAuthenticationSuccess";
	private static final String CAS_USER_ID = "cas:casUserId";
	private static final String JUSERNAME = "cas:j_username";
	private static final String JPASSWORD = "cas:j_password";
	private static final String CAS_EXCEPTION = "cas:exception";
	/**
	 * Reset at every element start, so only text after the last opened element is kept; for the
	 * leaf elements read here that is their whole content, even when the parser splits it across
	 * several characters calls.
	 */
	private StringBuffer currentText = new StringBuffer();
	private boolean isSuccessAuthentication = false;
	private String casUserId;
	private String j_username;
	private String j_password;
	private String exception;

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		currentText = new StringBuffer();
	}

	public void characters(char[] ch, int start, int length) {
		currentText.append(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		// Names match on the literal qName including the cas: prefix; Boolean.valueOf gives true
		// only for "true" in any case, so "yes" or empty text gives false.
		if (qName.equals(IS_AUTHENTICATION_SUCCESS)) {
			isSuccessAuthentication = Boolean.valueOf(currentText.toString()
					.trim());
		} else if (qName.equals(CAS_USER_ID)) {
			casUserId = currentText.toString().trim();
		} else if (qName.equals(JUSERNAME)) {
			j_username = currentText.toString().trim();
		} else if (qName.equals(JPASSWORD)) {
			j_password = currentText.toString().trim();
		} else if (qName.equals(CAS_EXCEPTION)) {
			exception = currentText.toString().trim();
		}
	}

	public String getCasUserId() {
		return casUserId;
	}

	public void setCasUserId(String casUserId) {
		this.casUserId = casUserId;
	}

	public boolean isSuccessAuthentication() {
		return isSuccessAuthentication;
	}

	public void setSuccessAuthentication(boolean isSuccessAuthentication) {
		this.isSuccessAuthentication = isSuccessAuthentication;
	}

	public String getJ_password() {
		return j_password;
	}

	public void setJ_password(String j_password) {
		this.j_password = j_password;
	}

	public String getJ_username() {
		return j_username;
	}

	public void setJ_username(String j_username) {
		this.j_username = j_username;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

}
