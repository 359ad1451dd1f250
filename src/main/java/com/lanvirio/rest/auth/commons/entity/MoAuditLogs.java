/*
 * Active Objects entity interface for audit log rows. Each row records the user, IP address,
 * request URL, request type and status. The date is kept as a String.
 */
package com.lanvirio.rest.auth.commons.entity;

import net.java.ao.Entity;

/**
 * Entity interface to perform db calls for Audit Logs
 */
public interface MoAuditLogs extends Entity {

    public String getUserName();

    public void setUserName(String userName);

    public String getIpAddress();

    public void setIpAddress(String ipAddress);

    public String getDate();

    public void setDate(String date);

    public String getRequestUrl();

    public void setRequestUrl(String requestUrl);

    public String getRequestType();

    public void setRequestType(String requestType);

    public String getStatus();

    public void setStatus(String status);
}
