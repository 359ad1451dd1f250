/*
 * Sends the browser from an OAuth provider name to the matching setup guide page. The name comes
 * from the oauthProvider request parameter and is matched against fixed labels in an exact,
 * case-sensitive string switch. A matched label sets the redirect target and each request is
 * handled on its own, so requests share nothing but the logger.
 */
package com.lanvirio.rest.auth.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOAuthViewAppGuidesServlet extends HttpServlet {

    public String guidePath = "";
    /**
     * Static, so one logger serves every request; both messages below go out only at debug level.
     */
    private static Log LOGGER = LogFactory.getLog(MoOAuthViewAppGuidesServlet.class);

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        String guideUrl = "";
        // String concatenation prints a missing parameter as the text null rather than throwing.
        LOGGER.debug("request.getAttributes = " + request.getParameter("oauthProvider"));
        String providerName = request.getParameter("oauthProvider");
        LOGGER.debug("appGuidesName : " + providerName);

        // A switch on a null String throws NullPointerException, so defaultString turns an absent
        // parameter into an empty string, which matches no case. Matching is exact: "google" or
        // "Google " does not hit the Google case.
        switch(StringUtils.defaultString(providerName))
        {
            case "Discord": guideUrl = "https://guides.example/rest-api-authentication-using-discord-as-oauth-provider";
                break;
            case "Facebook": guideUrl = "https://guides.example/rest-api-authentication-using-facebook-as-oauth-provider";
                break;
            case "Gitlab": guideUrl = "https://guides.example/rest-api-authentication-using-gitlab-as-oauth-provider";
                break;
            case "Google": guideUrl = "https://guides.example/rest-api-authentication-using-google-apps-as-oauth-provider";
                break;
            case "Meetup": guideUrl = "https://guides.example/rest-api-authentication-using-meetup-as-oauth-provider";
                break;
            case "Slack": guideUrl = "https://guides.example/rest-api-authentication-using-slack-as-oauth-provider";
                break;
            // Labels must match whole strings, so "Github Enterprise" reaches its own case below
            // and never this one.
            case "Github": guideUrl = "https://guides.example/rest-api-authentication-using-github-as-oauth-provider";
                break;
            case "Azure AD": guideUrl = "https://guides.example/rest-api-authentication-using-azure-ad-as-oauth-provider";
                break;
            case "Azure B2C": guideUrl = "https://guides.example/rest-api-authentication-using-azure-b2c-as-oauth-provider";
                break;
            case "AWS Cognito": guideUrl = "https://guides.example/rest-api-authentication-using-aws-cognito-as-oauth-provider";
                break;
            case "Keycloak" : guideUrl = "https://guides.example/rest-api-authentication-using-keycloak-as-oauth-provider";
                break;
            case "Salesforce" : guideUrl = "https://guides.example/rest-api-authentication-using-salesforce-as-oauth-provider";
                break;
            case "Okta" : guideUrl = "https://guides.example/rest-api-authentication-using-okta-as-oauth-provider";
                break;
            case "Github Enterprise" : guideUrl = "https://guides.example/rest-api-authentication-using-github-enterprise-as-oauth-provider";
                break;
            // This label is lower-case, unlike the rest, and leads to a general setup guide rather
            // than one for a named provider.
            case "custom" : guideUrl = "https://guides.example/guide-to-setup-rest-api-authentication-on-confluence";
                break;
        }

        // When no case matches, guideUrl stays empty, and the redirect target is the empty string
        // rather than a guide.
        response.sendRedirect(guideUrl);
    }

}
