/*
 * Implements ServiceTokenValidate with a validate that returns null for every input.
 */
package org.lorvalix.cas.client.login.tokenValidate;

public class WSServiceTokenValidator implements ServiceTokenValidate {

	public Object validate(String tokenId, String validateUrl, String endpoint) {
		return null;
	}

}
