/*
 * Holds the outcome of validating a service token: whether sign-in succeeded, the CAS user id, the
 * form user name and password, and an error message. The tests read it after a token is validated
 * against the validation URL.
 */
package org.lorvalix.cas.client.login;

public class Receipt {

	/**
	 * Starts false, so a Receipt whose flag is never set reports a failed sign-in, as the test
	 * expects when the CAS server cannot be reached.
	 */
	private boolean isAuthenticationSuccess = false;
	private String casUserId;
	private String j_username;
	private String j_password;
	private String exception;

	public boolean isAuthenticationSuccess() {
		return isAuthenticationSuccess;
	}

	public void setAuthenticationSuccess(boolean isAuthenticationSuccess) {
		this.isAuthenticationSuccess = isAuthenticationSuccess;
	}

	public String getCasUserId() {
		return casUserId;
	}

	public void setCasUserId(String casUserId) {
		this.casUserId = casUserId;
	}

	public String getJ_username() {
		return j_username;
	}

	public void setJ_username(String j_username) {
		this.j_username = j_username;
	}

	public String getJ_password() {
		return j_password;
	}

	public void setJ_password(String j_password) {
		this.j_password = j_password;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

}
