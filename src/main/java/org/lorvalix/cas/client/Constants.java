/*
 * Holds shared names for request parameters and session attributes used by the login and logout
 * servlets.
 */
package org.lorvalix.cas.client;

public class Constants {

	public static String CAS_CLIENT_LOGIN = "false";
	public static String CAS_CLIENT_LOGOUT_SN = "CAS_CLIENT_LOGOUT_SN";
	public static String CAS_TOKEN = "CAS_TOKEN";
	public static String SERVICE_TOKEN = "SERVICE_TOKEN";
	public static String SERVICE_INVOKE_APP = "SERVICE_INVOKE_APP";
	
	
}
