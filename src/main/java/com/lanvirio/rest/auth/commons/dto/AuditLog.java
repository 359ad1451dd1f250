package com.lanvirio.rest.auth.commons.dto;

import java.util.Date;

/**
 * DTO for one audit log entry: who called which REST API, from where, and with what result.
 */
public class AuditLog {

    /**
     * A plain holder: nothing here checks the fields, so any of them can be null until it is set.
     */
    private String username;
    private String ipAddress;
    private String apiUrl;
    private String requestType;
    /**
     * The result is kept as text and is not limited to a fixed set of values here.
     */
    private String status;
    /**
     * Gson writes this in its own date format.
     */
    private Date date;

    /*Getters and Setters methods for the above fields */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
