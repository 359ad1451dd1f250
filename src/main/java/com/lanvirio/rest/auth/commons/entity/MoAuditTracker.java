/*
 * Active Objects entity interface for audit tracker rows. It has the same fields as MoAuditLogs,
 * except that the timestamp is a java.util.Date column named by getDateAndTime.
 */
package com.lanvirio.rest.auth.commons.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Entity interface to perform db calls auditTracker table
 */
public interface MoAuditTracker extends Entity {

    public String getUserName();

    public void setUserName(String userName);

    public String getIpAddress();

    public void setIpAddress(String ipAddress);

    public Date getDateAndTime();

    public void setDateAndTime(Date dateAndTime);

    public String getRequestUrl();

    public void setRequestUrl(String requestUrl);

    public String getRequestType();

    public void setRequestType(String requestType);

    public String getStatus();

    public void setStatus(String status);
}
