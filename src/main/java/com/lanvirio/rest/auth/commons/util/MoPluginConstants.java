/*
 * Holds the plugin's fixed constant tables: setting keys, OAuth provider labels, user-info
 * endpoint templates, an API-key setting key, an outcome enum, token-type labels and action-result
 * strings. The class is final, and every member is either the static PACKAGE_NAME or a nested
 * type, so the only state is the fixed enum values. The endpoint templates contain "##...##"
 * placeholders that MoRESTUtils fills in by plain text replacement, so each placeholder must be
 * spelled the same in both files.
 */
package com.lanvirio.rest.auth.commons.util;

public final class MoPluginConstants {
    /**
     * The text is the root of this class's own package name, so renaming or moving the package
     * leaves this string stale unless it is edited by hand.
     */
    public static final String PACKAGE_NAME = "com.lanvirio.rest.auth";

    /**
     * Each constant pairs a Java name with the key text that getKey returns. The two do not always
     * match: MAXIMUM_EXPIRY_INTERVAL carries a key ending in INTERVALS, and BYPASS_APIS ends in
     * BYPASS_APIS_AUTHENTICATION. When tracing a setting, search for the key text, not the
     * constant name.
     */
    public enum  SettingsConstants{

        OAUTH_PROVIDER("lanvirio.restauth.OAUTH_PROVIDER"),
        KEYCLOAK_HOST("lanvirio.restauth.KEYCLOAK_HOST"),
        KEYCLOAK_REALM("lanvirio.restauth.KEYCLOAK_REALM"),
        SALESFORCE_DOMAIN("lanvirio.restauth.SALESFORCE_DOMAIN"),
        AWS_COGNITO_DOMAIN_NAME("lanvirio.restauth.AWS_COGNITO_DOMAIN_NAME"),
        OKTA_DOMAIN_NAME("lanvirio.restauth.AWS_COGNITO_DOMAIN_NAME"),
        ENABLE_AUTHENTICATION("lanvirio.restauth.ENABLE_AUTHENTICATION"),
        INTROSPECTION_ENDPOINT("lanvirio.restauth.INTROSPECTION_ENDPOINT"),
        USERNAME_ATTRIBUTE("lanvirio.restauth.USERNAME_ATTRIBUTE"),
        DISABLE_BASIC_AUTHENTICATION("lanvirio.restauth.DISABLE_BASIC_AUTHENTICATION"),
        ALLOW_PAT_TOKENS("lanvirio.restauth.ALLOW_PAT_TOKENS"),
        DISABLE_JIRA_AUTHENTICATION("lanvirio.restauth.DISABLE_JIRA_AUTHENTICATION"),
        /**
         * API_KEY and API_KEYS are separate keys, as are GROUP and GROUPS, so neither key string
         * is derived from the other.
         */
        API_KEY("lanvirio.restauth.API_KEY"),
        API_KEYS("lanvirio.restauth.API_KEYS"),
        SALT_MAP("lanvirio.restauth.SALT_MAP"),
        SET_MAX_EXPIRY_TIME("lanvirio.restauth.SET_MAX_EXPIRY_TIME"),
        MAXIMUM_EXPIRY_COUNT("lanvirio.restauth.MAXIMUM_EXPIRY_COUNT"),
        MAXIMUM_EXPIRY_INTERVAL("lanvirio.restauth.MAXIMUM_EXPIRY_INTERVALS"),
        SET_MAX_TOKENS("lanvirio.restauth.SET_MAX_TOKENS"),
        MAXIMUM_TOKEN_COUNT("lanvirio.restauth.MAXIMUM_TOKEN_COUNT"),
        IP_RESTRICTION("lanvirio.restauth.IP_RESTRICTIONS"),
        GROUP("lanvirio.restauth.GROUP"),
        GROUPS("lanvirio.restauth.GROUPS"),
        RESTRICT_GROUP_ENABLED("lanvirio.restauth.RESTRICT_GROUP_ENABLED"),
        RESTRICT_TOKEN_GENERATION_GROUP_ENABLED("lanvirio.restauth.RESTRICT_TOKEN_GENERATION_GROUP_ENABLED"),
        RESTRICT_TOKEN_GENERATION_GROUPS("lanvirio.restauth.RESTRICT_TOKEN_GENERATION_GROUPS"),
        RESTRICT_IP_ENABLED("lanvirio.restauth.RESTRICT_IP_ENABLED"),
        ENABLE_BASIC_AUTH("lanvirio.restauth.ENABLE_BASIC_AUTH"),
        ENABLE_READ_ONLY_GROUPS("lanvirio.restauth.ENABLE_READ_ONLY_GROUPS"),
        READ_ONLY_GROUPS ("lanvirio.restauth.READ_ONLY_GROUPS"),
        DISABLE_POPUP("lanvirio.restauth.DISABLE_POPUP"),
        PUBLIC_APIS("lanvirio.restauth.PUBLIC_APIS"),
        BYPASS_APIS("lanvirio.restauth.BYPASS_APIS_AUTHENTICATION"),
        AUDIT_LOGS("lanvirio.restauth.AUDIT_LOGS"),
        /**
         * Unlike every other entry, this key has no "lanvirio.restauth." prefix.
         */
        GUEST_COOKIE("mo.confluence-sso.guestcookie"),
        AZURE_TENANT_ID("lanvirio.restauth.AZURE_TENANT_ID"),
        PUBLIC_KEY("lanvirio.restauth.PUBLIC_KEY"),
        ALLOW_USERS_TO_CREATE_TOKENS("lanvirio.restauth.ALLOW_USERS_TO_CREATE_TOKENS"),
        ENABLE_AUDIT_LOGS("lanvirio.restauth.ENABLE_AUDIT_LOGS"),
        DISABLE_LICENSE_EXPIRING_WARNING("lanvirio.restauth.DISABLE_LICENSE_EXPIRING_WARNING"),
        DISABLE_LICENSE_EXPIRED_WARNING("lanvirio.restauth.DISABLE_LICENSE_EXPIRED_WARNING"),
        CLIENT_ID("lanvirio.restauth.CLIENT_ID"),
        CLIENT_SECRET("lanvirio.restauth.CLIENT_SECRET"),
        SCOPE("lanvirio.restauth.SCOPE"),
        STATE("lanvirio.restauth.STATE"),
        AUTH_URL("lanvirio.restauth.AUTH_URL"),
        TOKEN_URL("lanvirio.restauth.TOKEN_URL"),
        ENABLE_DEBUG_LOGS("lanvirio.restauth.ENABLE_DEBUG_LOGS"),
        ENABLE_HIDE_SENSITIVE_INFORMATION("lanvirio.restauth.HIDE_SENSITIVE_INFORMATION"),
        /**
         * These two migration keys are different strings; the audit-log one adds a _AUDIT_LOGS
         * suffix to the shared PLUGIN_SETTINGS_MIGRATION text.
         */
        RESTAPI_PLUGIN_SETTINGS_MIGRATED("lanvirio.restauth.PLUGIN_SETTINGS_MIGRATION"),
        AUDIT_LOGS_PLUGIN_SETTINGS_MIGRATION("lanvirio.restauth.PLUGIN_SETTINGS_MIGRATION_AUDIT_LOGS"),
        AUDIT_LOGS_HANDLER("lanvirio.restauth.AUDIT_LOGS_HANDLER"),
        OAUTH_CONFIG_MIGRATION_HANDLED("lanvirio.restauth.OAUTH_CONFIG_MIGRATION_HANDLED"),
        SERVICE_ACCOUNT_USERNAME("lanvirio.restauth.SERVICE_ACCOUNT_USERNAME"),
        PAST_DAYS_CONFIGURED("lanvirio.restauth.PAST_DAYS_CONFIGURED"),
        NO_OF_ENTRIES_IN_AUDIT_LOGS("lanvirio.restauth.NO_OF_ENTRIES_IN_AUDIT_LOGS"),
        VIEW_PAST_AUDIT_LOGS("lanvirio.restauth.VIEW_PAST_AUDIT_LOGS"),
        SCHEDULER_STATUS("lanvirio.restauth.SCHEDULER_STATUS"),
        /**
         * The offline-license group puts an MO_ prefix on the constant names only; their key
         * strings use the common prefix without it.
         */
        MO_VALID_OFFLINE_LICENSE_CONFIGURED("lanvirio.restauth.VALID_OFFLINE_LICENSING"),
        MO_CUSTOMER_TOKEN("lanvirio.restauth.CUSTOMER_TOKEN"),
        MO_OFFLINE_LICENSE_USER_TIER("lanvirio.restauth.USER_TIER"),
        MO_OFFLINE_LICENSE_EXPIRY_DATE("lanvirio.restauth.OFFLINE_LICENSE_EXPIRY_DATE"),
        MO_OFFLINE_LICENSE_KEY("lanvirio.restauth.OFFLINE_LICENSE_KEY"),
        ENABLE_RATE_LIMITING("lanvirio.restauth.ENABLE_RATE_LIMITING"),
        NUMBER_OF_REQUEST("lanvirio.restauth.NUMBER_OF_REQUEST"),
        RATE_LIMITING_INTERVAL_COUNT("lanvirio.restauth.RATE_LIMITING_INTERVAL_COUNT"),
        RATE_LIMITING_INTERVAL("lanvirio.restauth.RATE_LIMITING_INTERVAL"),
        RATE_LIMITING_INTERVAL_IN_SECONDS("lanvirio.restauth.RATE_LIMITING_INTERVAL_IN_SECONDS"),
        CLIENT_CRED_PROVIDER_NAME("lanvirio.restauth.CLIENTCRED_PROVIDER_NAME"),
        CLIENT_CRED_INTROSPECTION_ENDPOINT("lanvirio.restauth.CLIENT_CRED_INTROSPECTION_ENDPOINT"),
        CLIENT_CRED_REDIRECT_URI("lanvirio.restauth.CLIENT_CRED_REDIRECT_URI"),
        CLIENT_CRED_CLIENT_ID("lanvirio.restauth.CLIENT_CRED_CLIENT_ID"),
        CLIENT_CRED_CLIENT_SECRET("lanvirio.restauth.CLIENT_CRED_CLIENT_SECRET"),
        CLIENT_CRED_SCOPE("lanvirio.restauth.CLIENT_CRED_SCOPE"),
        CLIENT_CRED_SERVICE_ACC_USERNAME("lanvirio.restauth.CLIENT_CRED_SERVICE_ACC_USERNAME"),
        JWT_PROVIDER_NAME("lanvirio.restauth.JWT_PROVIDER_NAME"),
        JWT_INTROSPECTION_ENDPOINT("lanvirio.restauth.JWT_INTROSPECTION_ENDPOINT"),
        JWT_CLIENT_ID("lanvirio.restauth.JWT_CLIENT_ID"),
        JWT_PUBLIC_KEY("lanvirio.restauth.JWT_PUBLIC_KEY"),
        JWT_USERNAME("lanvirio.restauth.JWT_USERNAME"),
        /**
         * This semicolon ends the constant list before the field and constructor, so a new setting
         * belongs above this line, followed by a comma.
         */
        OAUTH_TOKEN_TYPE("lanvirio.restauth.OAUTH_TOKEN_TYPE");

        /**
         * Assigned once in the constructor and never reassigned in this class, although it is not
         * declared final.
         */
        private String key;

        SettingsConstants(String key){ this.key = key; }

        public String getKey(){ return key; }
    }

    /**
     * getName returns a display label that can differ from name(): AWS_Cognito.name() is
     * "AWS_Cognito", while getName() is "AWS Cognito".
     */
    public enum  Providers{
        KEYCLOAK("Keycloak"),
        AZURE("Azure AD"),
        AZURE_B2C("Azure B2C"),
        GITHUB("Github"),
        GITHUB_ENTERPRISE("Github Enterprise"),
        MEETUP("Meetup"),
        SLACK("Slack"),
        SALESFORCE("Salesforce"),
        AWS_Cognito("AWS Cognito"),
        GOOGLE("Google"),
        GITLAB("Gitlab"),
        FACEBOOK("Facebook"),
        DISCORD("Discord"),
        OKTA("Okta");

        private String name;
        Providers(String name){ this.name = name; }
        public String getName(){ return name; }
    }

    /**
     * Templates holding ##host##, ##realm##, ##domain## or ##domainName## are completed by the
     * MoRESTUtils construct methods; the other templates are fixed addresses.
     */
    public enum  EndPointConstants{
        /**
         * Unlike the other templates, this one begins with the ##host## token instead of a scheme,
         * so the host value must include its own scheme.
         */
        KEYCLOAK_USERINFO_ENDPOINT("##host##/auth/realms/##realm##/protocol/openid-connect/userinfo"),
        AZURE_USERINFO_ENDPOINT("https://graph.microsoft.com/v1.0/me"),
        GITHUB_USERINFO_ENDPOINT("https://api.github.com/user"),
        MEETUP_USERINFO_ENDPOINT("https://api.meetup.com/2/member/self/"),
        /**
         * Ends in "token=" so a token can be appended directly by string concatenation; the
         * Facebook template below ends the same way with access_token=.
         */
        SLACK_USERINFO_ENDPOINT("https://slack.com/api/users.identity?token="),
        SALESFORCE_USERINFO_ENDPOINT("https://##domain##/services/oauth2/userinfo"),
        AWS_COGNITO_USERINFO_ENDPOINT("https://##domainName##/oauth2/userInfo"),
        /**
         * Ends in "&" so further query parameters can be appended right after it.
         */
        GOOGLE_USER_INFO_ENDPOINT("https://www.googleapis.com/oauth2/v1/userinfo?alt=json&"),
        GITLAB_USER_INFO_ENDPOINT("https://gitlab.com/api/v4/user"),
        DISCORD_USER_INFO_ENDPOINT("https://discordapp.com/api/users/@me"),
        /**
         * The two literals join with no separator at the break, giving the field list
         * "...gender,last_name,link".
         */
        FACEBOOK_USER_INFO_ENDPOINT("https://graph.facebook.com/me/?fields=id,name,email,age_range,first_name,gender," +
                "last_name,link&access_token="),
        OKTA_User_Info_ENDPOINT("https://##domainName##/oauth2/default/v1/userinfo");

        private String value;
        EndPointConstants(String value){ this.value = value; }
        public String getValue(){ return value; }

    }

    /**
     * Its one key uses the same prefix as the SettingsConstants keys but sits in its own enum, so
     * iterating SettingsConstants.values() never reaches it.
     */
    public enum ApiConstants{
        UNIVERSAL_API_KEYS("lanvirio.restauth.UNIVERSAL_API_KEYS");

        private String key;

        ApiConstants(String key){ this.key = key; }
        public String getKey(){ return key; }
    }

    /**
     * Carries no value of its own, so callers have only name() and ordinal(); reordering the three
     * constants changes their ordinals.
     */
    public enum Status{
        SUCCESS, FAILED, USER_NOT_FOUND;
    }

    /**
     * getValue returns a short label that differs from the constant name; for example,
     * CLIENT_CRED_GRANT yields "Client-Creds".
     */
    public enum OauthTokenType{
        AUTHORIZATION_GRANT("Authorization"),
        CLIENT_CRED_GRANT("Client-Creds"),
        JWT("JWT");

        private String value;
        OauthTokenType(String value){ this.value = value; }
        public String getValue(){ return value; }
    }


    /**
     * Fields in an interface are implicitly public, static and final, so these three are
     * compile-time constant strings.
     */
    public interface ActionStatus {
        String SUCCESS = "success";
        String INPUT = "input";
        String ERROR = "error";
    }
}
