/*
 * Builds the OAuth token endpoint URL for each provider. Where the address depends on the
 * deployment, the caller's domain, tenant, host or realm is put into a fixed path; otherwise a
 * constant string is returned.
 */
package com.lanvirio.rest.auth.commons.dao;

public class OAuthProviderTokenEndpoints {
    public static String formAWSCognitoTokenEndpoint(String domainName) {
        return "https://"+domainName+"/oauth2/token";
    }
    public static String formAzureADTokenEndpoint(String tenantID) {
        return "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
    }
    /**
     * Returns the same string as formAzureADTokenEndpoint for the same tenant ID.
     */
    public static String formAzureB2CTokenEndpoint(String tenantID) {
        return "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
    }

    public static String formDiscordTokenEndpoint() {
        return "https://discordapp.com/api/oauth2/token";
    }

    public static String formFacebookTokenEndpoint() {
        return "https://graph.facebook.com/v2.8/oauth/access_token";
    }

    public static String formGitHubTokenEndpoint() {
        return "https://github.com/login/oauth/access_token";
    }

    public static String formGitHubEnterpriseTokenEndpoint() {
        // Returns the same public GitHub address as formGitHubTokenEndpoint and takes no host.
        return "https://github.com/login/oauth/access_token";
    }

    public static String formGitlabTokenEndpoint() {
        return "https://gitlab.com/oauth/token";
    }

    public static String formGoogleTokenEndpoint() {
        return "https://www.googleapis.com/oauth2/v3/token";
    }

    public static String formKeycloakTokenEndpoint(String host, String realm) {
        // No scheme is added, so host must already start with one. The realm goes between
        // "/auth/realms/" and the OpenID Connect token path.
        return host+"/auth/realms/"+realm+"/protocol/openid-connect/token";
    }

    public static String formMeetupTokenEndpoint() {
        return "https://secure.meetup.com/oauth2/access";
    }

    public static String formOktaTokenEndpoint(String domainName) {
        // Uses the path of the authorization server named "default" on the given Okta domain.
        return "https://"+domainName+"/oauth2/default/v1/token";
    }

    public static String formSalesforceTokenEndpoint() {
        return "https://login.salesforce.com/services/oauth2/token";
    }

    public static String formSlackTokenEndpoint() {
        return "https://slack.com/api/oauth.access";
    }
}
