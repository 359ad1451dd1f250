/*
 * Declares the audit log store: add one entry per request, list or delete all entries, and fetch
 * the newest ones, with ActiveObjects wrapping each call in a transaction.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.rest.auth.commons.entity.MoAuditLogs;

import java.util.List;

@Transactional
public interface MoAuditService {

    void addAuditLogs(String name, String ipAddress, String date, String requestUrl, String requestType, String status);

    List<MoAuditLogs> all();

    void deleteAuditLogs();

    List<MoAuditLogs> getLatestAuditLogsEntries();
}
