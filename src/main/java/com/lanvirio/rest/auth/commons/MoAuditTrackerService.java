package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.rest.auth.commons.entity.MoAuditTracker;

import java.util.Date;
import java.util.List;

/**
 * Every method runs in an Active Objects transaction.
 */
@Transactional
public interface MoAuditTrackerService {

    void addAuditEntries(String username, String ipAddress, String requestUrl, String requestType, Date date, String status);

    /**
     * Deletes the entries older than pastDays days, then the oldest entries beyond numberOfEntries.
     */
    void deleteExcessAuditLogs(Integer pastDays, Integer numberOfEntries);

    void clearAuditLogs(Integer excessCount);

    List<MoAuditTracker> all();

    void clearAllAuditLogs();

    Integer getAuditEntriesCountPastDays(Integer pastDays);

    /**
     * Deletes up to excessLogsCount of the oldest entries that are older than pastDays days.
     */
    void deleteLogs(Integer excessLogsCount, Integer pastDays);

    /**
     * Paging is by page size and a page number counted from 1, filtered by date.
     */
    List<MoAuditTracker> getPaginatedLogs(Date date, Integer recordPerPage, Integer pageNumber);

    Integer getAuditEntriesCountByDateFilter(Date date);
}
