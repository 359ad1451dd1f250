/*
 * Stores request audit entries as ActiveObjects rows. addAuditLogs writes one row per call, all
 * and deleteAuditLogs act on the whole table, and getLatestAuditLogsEntries returns the rows with
 * the highest ids for display.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.rest.auth.commons.entity.MoAuditLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditServiceImpl implements MoAuditService {

    private ActiveObjects ao;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditServiceImpl.class);

    public MoAuditServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void addAuditLogs(String name, String ipAddress, String date, String requestUrl, String requestType, String status) {
        final MoAuditLogs auditLogs = ao.create(MoAuditLogs.class, new DBParam[0]);
        auditLogs.setUserName(name);
        auditLogs.setIpAddress(ipAddress);
        auditLogs.setDate(date);
        auditLogs.setRequestUrl(requestUrl);
        auditLogs.setRequestType(requestType);
        auditLogs.setStatus(status);
        auditLogs.save();
    }

    @Override
    public List<MoAuditLogs> all() {
        return Arrays.asList(ao.find(MoAuditLogs.class));
    }

    @Override
    public void deleteAuditLogs() {
        // Deletes row by row, issuing one delete for each entry loaded by all().
        List<MoAuditLogs> auditLogs = this.all();
        for(MoAuditLogs auditLog : auditLogs) {
            ao.delete(auditLog);
        }
    }

    @Override
    public List<MoAuditLogs> getLatestAuditLogsEntries() {
        try {
            // Orders by ID descending and caps the result at 10000 rows; any query failure is
            // logged and yields an empty list instead of an exception.
            return Arrays.asList(ao.find(MoAuditLogs.class, Query.select().order("ID" + " DESC").limit(10000)));
        } catch (Exception e) {
            LOGGER.error("An Exception occurred while fetching the latest Audit Logs entries"  + e.getMessage());
            return new ArrayList<>();
        }
    }
}
