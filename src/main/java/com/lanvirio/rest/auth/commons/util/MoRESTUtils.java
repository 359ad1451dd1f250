/*
 * Builds provider user-info URLs by putting configured values into the EndPointConstants
 * templates, and reduces HTML input to its plain text through Jsoup.
 */
package com.lanvirio.rest.auth.commons.util;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

public class MoRESTUtils {

    /**
     * Every occurrence of each placeholder is replaced: host "H" and realm "R" give
     * "H/auth/realms/R/protocol/openid-connect/userinfo". A null argument leaves its placeholder
     * in the result, because StringUtils.replace returns the input unchanged when the replacement
     * is null.
     */
    public static String constructKeyCloakEndpoint(String host, String realm){
        String userinfoEndpoint = MoPluginConstants.EndPointConstants.
                KEYCLOAK_USERINFO_ENDPOINT.getValue();
        userinfoEndpoint = StringUtils.replace(userinfoEndpoint, "##host##", host);
        userinfoEndpoint = StringUtils.replace(userinfoEndpoint, "##realm##", realm);
        return userinfoEndpoint;
    }

    public static String constructSalesforceEndpoint(String domain){
        String userinfoEndpoint = MoPluginConstants.EndPointConstants.
                SALESFORCE_USERINFO_ENDPOINT.getValue();
        userinfoEndpoint = StringUtils.replace(userinfoEndpoint, "##domain##", domain);
        return userinfoEndpoint;
    }

    public static String constructAWSCognitoEndpoint(String domainName){
        String userinfoEndpoint = MoPluginConstants.EndPointConstants.
                AWS_COGNITO_USERINFO_ENDPOINT.getValue();
        userinfoEndpoint = StringUtils.replace(userinfoEndpoint, "##domainName##", domainName);
        return userinfoEndpoint;
    }

    public static String constructOktaEndpoint(String domainName){
        String userinfoEndpoint = MoPluginConstants.EndPointConstants.
                OKTA_User_Info_ENDPOINT.getValue();
        userinfoEndpoint = StringUtils.replace(userinfoEndpoint, "##domainName##", domainName);
        return userinfoEndpoint;
    }

    // Strips markup, keeping only the text content
    public static String sanitizeText(String text){
        // Null, empty and whitespace-only input is returned as is, so a null argument yields null
        // rather than an empty string.
        if(StringUtils.isBlank(text))
            return text;

        // text() also decodes entities and collapses whitespace, so "<b>a</b>  &amp; b" becomes "a
        // & b".
        return Jsoup.parse(text).text();
    }
}
