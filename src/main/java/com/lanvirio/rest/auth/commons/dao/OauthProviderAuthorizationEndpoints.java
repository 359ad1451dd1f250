package com.lanvirio.rest.auth.commons.dao;

/**
 * Builds the authorization endpoint URL for each provider. Arguments are joined into the URL as
 * given, without encoding.
 */
public class OauthProviderAuthorizationEndpoints {
    public static String formAWSCognitoAuthorizationEndpoint(String domainName) {
        String baseUrl = "https://"+domainName+"/oauth2/authorize";
        return baseUrl;
    }

    /**
     * Azure AD and Azure B2C both use the login.microsoftonline.com v2.0 path with the tenant ID
     * inserted.
     */
    public static String formAzureADAuthorizationEndpoint(String tenantID) {
    String baseUrl = "https://login.microsoftonline.com/" + tenantID+"/oauth2/v2.0/authorize";
return baseUrl;
}
    public static String formAzureB2CAuthorizationEndpoint(String tenantID) {
     String baseUrl = "https://login.microsoftonline.com/" + tenantID+"/oauth2/v2.0/authorize";
    return baseUrl;
    }
    public static String formOktaAuthorizationEndpoint(String domainName) {
        String baseUrl = "https://"+domainName+"/oauth2/default/v1/authorize";
        return baseUrl;
    }
    public static String formDiscordAuthorizationEndpoint() {
        String baseUrl = "https://discordapp.com/api/oauth2/authorize";
        return baseUrl;
    }
    public static String formFacebookAuthorizationEndpoint() {
        String baseUrl = "https://www.facebook.com/dialog/oauth";
        return baseUrl;
    }
    public static String formGitHubAuthorizationEndpoint() {
        String baseUrl = "https://github.com/login/oauth/authorize";
        return baseUrl;
    }
    /**
     * Returns the same github.com URL as formGitHubAuthorizationEndpoint and takes no host.
     */
    public static String formGitHubEnterpriseAuthorizationEndpoint() {
       String baseUrl = "https://github.com/login/oauth/authorize";
       return baseUrl;
    }
    public static String formGitlabAuthorizationEndpoint() {
        String baseUrl = "https://gitlab.com/oauth/authorize";
        return baseUrl;
    }

    public static String formGoogleAuthorizationEndpoint() {
        String baseUrl = "https://accounts.google.com/o/oauth2/auth";
        return baseUrl;
    }
    /**
     * host must include the scheme and have no trailing slash, because the path is appended
     * directly.
     */
    public static String formKeycloakAuthorizationEndpoint(String host,String realm) {
        String baseUrl = host+"/auth/realms/"+realm+"/protocol/openid-connect/auth";
        return baseUrl;
    }
    public static String formMeetupAuthorizationEndpoint()
    {
        String baseUrl = "https://secure.meetup.com/oauth2/authorize";
        return baseUrl;
    }

    public static String formSalesforceAuthorizationEndpoint() {
        String baseUrl = "https://login.salesforce.com/services/oauth2/authorize";
        return baseUrl;
    }

    public static String formSlackAuthorizationEndpoint() {
        String baseUrl = "https://slack.com/oauth/authorize";
        return baseUrl;
    }
}
