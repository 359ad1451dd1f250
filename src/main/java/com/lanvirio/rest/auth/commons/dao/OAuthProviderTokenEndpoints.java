package com.lanvirio.rest.auth.commons.dao;

/**
 * Builds the token endpoint URL for each provider. Parameters are joined into the URL as given,
 * without encoding or validation.
 */
public class OAuthProviderTokenEndpoints {
    public static String formAWSCognitoTokenEndpoint(String domainName) {
        String accessTokenEndpoint= "https://"+domainName+"/oauth2/token";
        return accessTokenEndpoint;
    }
    /**
     * Azure AD and Azure B2C build the same URL, which has no v2.0 segment, unlike their
     * authorization endpoints.
     */
    public static String formAzureADTokenEndpoint(String tenantID) {
        String accessTokenEndpoint= "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
        return accessTokenEndpoint;
    }
    public static String formAzureB2CTokenEndpoint(String tenantID) {
        String accessTokenEndpoint= "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
        return accessTokenEndpoint;
    }

    public static String formDiscordTokenEndpoint() {
        String accessTokenEndpoint = "https://discordapp.com/api/oauth2/token";
        return accessTokenEndpoint;
    }

    public static String formFacebookTokenEndpoint() {
        String accessTokenEndpoint = "https://graph.facebook.com/v2.8/oauth/access_token";
        return accessTokenEndpoint;
    }

    public static String formGitHubTokenEndpoint() {
        String accessTokenEndpoint = "https://github.com/login/oauth/access_token";
        return accessTokenEndpoint;
    }

    /**
     * Returns the same github.com URL as formGitHubTokenEndpoint and takes no host.
     */
    public static String formGitHubEnterpriseAuthorizationEndpoint() {
        String accessTokenEndpoint = "https://github.com/login/oauth/access_token";
        return accessTokenEndpoint;
    }

    public static String formGitlabTokenEndpoint() {
        String accessTokenEndpoint = "https://gitlab.com/oauth/token";
        return accessTokenEndpoint;
    }

    public static String formGoogleTokenEndpoint() {
        String accessTokenEndpoint = "https://www.googleapis.com/oauth2/v3/token";
        return accessTokenEndpoint;
    }

    public static String formKeycloakTokenEndpoint(String host, String realm) {
        String accessTokenEndpoint = host+"/auth/realms/"+realm+"/protocol/openid-connect/token";
        return accessTokenEndpoint;
    }

    public static String formMeetupTokenEndpoint() {
        String accessTokenEndpoint = "https://secure.meetup.com/oauth2/access";
        return accessTokenEndpoint;
    }

    /**
     * Uses the Okta "default" authorization server path.
     */
    public static String formOktaTokenEndpoint(String domainName) {
        String accessTokenEndpoint = "https://"+domainName+"/oauth2/default/v1/token";
        return accessTokenEndpoint;
    }

    public static String formSalesforceTokenEndpoint() {
        String accessTokenEndpoint = "https://login.salesforce.com/services/oauth2/token";
        return accessTokenEndpoint;
    }

    public static String formSlackTokenEndpoint() {
        String accessTokenEndpoint = "https://slack.com/api/oauth.access";
        return accessTokenEndpoint;
    }
}
