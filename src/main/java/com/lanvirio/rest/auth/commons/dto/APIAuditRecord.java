/*
 * Mutable record of one API-key authentication attempt: who asked, from which IP and URI, which
 * key matched, the outcome and its reason, and the rate-limit headers. ApiKeyAuthenticationHandler
 * fills it in and hands the same instance back to its caller.
 */
package com.lanvirio.rest.auth.commons.dto;

import java.util.HashMap;

/**
 * DTO class for Rest Plugin API audit creation.
 */
public class APIAuditRecord {

    private String username;
    /**
     * Holds the name of an enum constant, such as SUCCESS or an error code name like
     * INVALID_API_KEY, rather than free text.
     */
    private String status;
    private String apiKeyName;
    private String failureReason;
    private String sourceIP;
    private String apiUri ;

    /**
     * Stays null until rate limiting runs. After that it holds the X-RateLimit-Limit,
     * X-RateLimit-Remaining and X-RateLimit-Reset values.
     */
    private HashMap<String,String> rateLimitingHeaders ;

    /*Getters and Setters methods for the above fields */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getApiKeyName() {
        return apiKeyName;
    }

    public void setApiKeyName(String apiKeyName) {
        this.apiKeyName = apiKeyName;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    public String getApiUri() {
        return apiUri;
    }

    public void setApiUri(String apiUri) {
        this.apiUri = apiUri;
    }

    /**
     * Stores the given map reference as is. addRateLimitingHeaders passes a new map on each call.
     */
    public void setRateLimitingHeaders(HashMap<String,String> rateLimitingHeaders) {
        this.rateLimitingHeaders = rateLimitingHeaders;
    }

    public HashMap<String,String> getRateLimitingHeaders() {
        return rateLimitingHeaders;
    }
}
