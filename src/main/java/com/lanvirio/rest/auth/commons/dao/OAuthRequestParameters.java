/*
 * Holds the request parameter names that OAuth authorization and token requests use, so callers
 * share one spelling for each name.
 */
package com.lanvirio.rest.auth.commons.dao;

public class OAuthRequestParameters {
    public static String CLIENT_ID = "client_id";
    public static String CLIENT_SECRET = "client_secret";
    public static String SCOPE = "scope";
    public static String REDIRECT_URI = "redirect_uri";
    public static String RESPONSE_TYPE = "response_type";
    public static String ACCESS_TYPE = "access_type";
    public static String INCLUDE_GRANTED_SCOPES = "include_granted_scopes";
    /**
     * The constant names carry a suffix, but the values are the plain names "state" and "nonce".
     */
    public static String STATE_PARAMETER = "state";
    public static String NONCE_PARAMETER = "nonce";
    public static String ACR_VALUES = "acr_values";
    public static String RESOURCE = "resource";
    public static String CODE = "code";
    public static String GRANT_TYPE = "grant_type";
    /**
     * Besides being a parameter name, "refresh_token" is also the OAuth 2.0 grant_type value for
     * refreshing.
     */
    public static String REFRESH_TOKEN = "refresh_token";
}
