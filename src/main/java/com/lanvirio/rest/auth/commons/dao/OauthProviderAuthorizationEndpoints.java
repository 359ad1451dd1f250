/*
 * Builds the authorization endpoint URL for each provider, the address a user is sent to for
 * sign-in. Like the token endpoint builders, it puts the caller's domain, tenant, host or realm
 * into a fixed path where needed and returns constants otherwise.
 */
package com.lanvirio.rest.auth.commons.dao;

public class OauthProviderAuthorizationEndpoints {
    public static String formAWSCognitoAuthorizationEndpoint(String domainName) {
        return "https://"+domainName+"/oauth2/authorize";
    }

    public static String formAzureADAuthorizationEndpoint(String tenantID) {
    // Uses the v2.0 authorize path, while the token endpoint builder for the same tenant returns a
    // path without v2.0.
    return "https://login.microsoftonline.com/" + tenantID+"/oauth2/v2.0/authorize";
}
    public static String formAzureB2CAuthorizationEndpoint(String tenantID) {
     // Returns the same string as formAzureADAuthorizationEndpoint for the same tenant ID.
     return "https://login.microsoftonline.com/" + tenantID+"/oauth2/v2.0/authorize";
    }
    public static String formOktaAuthorizationEndpoint(String domainName) {
        // Targets the Okta authorization server named "default", matching the path
        // formOktaTokenEndpoint builds.
        return "https://"+domainName+"/oauth2/default/v1/authorize";
    }
    public static String formDiscordAuthorizationEndpoint() {
        return "https://discordapp.com/api/oauth2/authorize";
    }
    public static String formFacebookAuthorizationEndpoint() {
        return "https://www.facebook.com/dialog/oauth";
    }
    public static String formGitHubAuthorizationEndpoint() {
        return "https://github.com/login/oauth/authorize";
    }
    public static String formGitHubEnterpriseAuthorizationEndpoint() {
       // Returns the public GitHub address, the same as formGitHubAuthorizationEndpoint.
       return "https://github.com/login/oauth/authorize";
    }
    public static String formGitlabAuthorizationEndpoint() {
        return "https://gitlab.com/oauth/authorize";
    }

    public static String formGoogleAuthorizationEndpoint() {
        return "https://accounts.google.com/o/oauth2/auth";
    }
    public static String formKeycloakAuthorizationEndpoint(String host,String realm) {
        // host must carry its own scheme, since none is added. The path ends in "auth" here, where
        // the token builder's path ends in "token".
        return host+"/auth/realms/"+realm+"/protocol/openid-connect/auth";
    }
    public static String formMeetupAuthorizationEndpoint()
    {
        // A fixed address; no deployment value is inserted.
        return "https://secure.meetup.com/oauth2/authorize";
    }

    public static String formSalesforceAuthorizationEndpoint() {
        return "https://login.salesforce.com/services/oauth2/authorize";
    }

    public static String formSlackAuthorizationEndpoint() {
        // A fixed Slack address that takes no workspace or host argument.
        return "https://slack.com/oauth/authorize";
    }
}
