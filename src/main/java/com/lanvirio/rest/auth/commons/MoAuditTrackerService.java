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
     * Parameter names as declared; they look like an upper limit and the number of entries to
     * keep.
     */
    void deleteExcessAuditLogs(Integer MAX_ENTRIES, Integer AUDIT_ENTRIES_TO_KEEP);

    void clearAuditLogs(Integer days);

    List<MoAuditTracker> all();

    void clearAllAuditLogs();

    Integer getAuditEntriesCountPastDays(Integer deleteFrequencyBasedOnDays);

    /**
     * Takes a starting id and an ending id, as the parameter names show.
     */
    void deleteLogs(Integer id, Integer tillId);

    /**
     * Paging is by page size and offset, filtered by date.
     */
    List<MoAuditTracker> getPaginatedLogs(Date date, Integer recordPerPage, Integer offset);

    Integer getAuditEntriesCountByDateFilter(Date date);
}
