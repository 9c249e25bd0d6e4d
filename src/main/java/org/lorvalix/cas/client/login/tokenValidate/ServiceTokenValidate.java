package org.lorvalix.cas.client.login.tokenValidate;

public interface ServiceTokenValidate {
	
	/**校验Token
	 * @param tokenId Token id
	 * @param validateUrl 校验地址
	 * @param endPoint 调用方应用地址
	 * @return 返回校验结果（具体的对象未定，可以是JavaBean ,XML SOAP 等等）
	 */
	public Object validate(String tokenId, String validateUrl, String endPoint);
}
