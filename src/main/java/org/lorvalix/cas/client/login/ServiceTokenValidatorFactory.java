/*
 * Runs a URL-based token validation and copies the parsed fields from the returned Handler into a
 * Receipt, with success defaulting to false.
 */
package org.lorvalix.cas.client.login;

import org.lorvalix.cas.client.login.tokenValidate.URLServiceTokenValidator;

public class ServiceTokenValidatorFactory {
	
	public static Receipt validate(String tokenId, String validateUrl, String endPoint){
		Receipt receipt = new Receipt();
		// The cast holds because URLServiceTokenValidator returns its Handler even after a
		// failure.
		Handler handler = (Handler)new URLServiceTokenValidator().validate(tokenId, validateUrl, endPoint);
		receipt.setAuthenticationSuccess(false);
		if(handler.isSuccessAuthentication()){
			receipt.setAuthenticationSuccess(true);
		}
		receipt.setCasUserId(handler.getCasUserId());
		receipt.setJ_username(handler.getJ_username());
		receipt.setJ_password(handler.getJ_password());
		receipt.setException(handler.getException());
		return receipt;
	}
}
