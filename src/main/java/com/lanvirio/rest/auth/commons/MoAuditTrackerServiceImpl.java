/*
 * Stores audit records of requests (user name, IP address, URL, request type, timestamp, status)
 * as ActiveObjects rows, and later prunes, pages and counts them. deleteExcessAuditLogs is the
 * pruning entry point. It first waits for the ActiveObjects module to initialize, then removes
 * rows older than a given number of days in batches through deleteLogs. Finally it trims the
 * oldest remaining rows through clearAuditLogs until the total is at most a given limit. Every
 * query filters or orders on the DATE_AND_TIME column, so "oldest" always means the earliest
 * timestamp.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.rest.auth.commons.entity.MoAuditTracker;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditTrackerServiceImpl implements MoAuditTrackerService {

    /**
     * The one ActiveObjects handle that every read, write and delete in this class goes through.
     */
    private ActiveObjects ao;

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditTrackerServiceImpl.class);

    private MoRESTPluginHandler moRESTPluginHandler;

    public MoAuditTrackerServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }
    @Override
    public void addAuditEntries(String name, String ipAddress, String requestUrl, String requestType, Date date, String status) {
        // ao.create inserts the row at once; the setters change only the entity in memory, and
        // save() writes those field values to the row.
        MoAuditTracker moAuditTracker = ao.create(MoAuditTracker.class);
        moAuditTracker.setUserName(name);
        moAuditTracker.setIpAddress(ipAddress);
        moAuditTracker.setRequestType(requestType);
        moAuditTracker.setRequestUrl(requestUrl);
        moAuditTracker.setDateAndTime(date);
        moAuditTracker.setStatus(status);
        moAuditTracker.save();
    }

    @Override
    public void deleteExcessAuditLogs(Integer pastDays, Integer numberOfEntries) {
        int count = 0;
        boolean isInitialized = false;
        // Each exception from the wait counts as one failed attempt. After 10 of them the loop
        // gives up and the deletion below runs anyway.
        while (!isInitialized && count < 10) {
            try {
                ao.moduleMetaData().awaitInitialization(1, TimeUnit.MINUTES);
                isInitialized = ao.moduleMetaData().isInitialized();
            } catch (InterruptedException | ExecutionException | TimeoutException exp) {
                count += 1;
            }
        }
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Counts only rows strictly older than now minus pastDays, the same cutoff that
                // deleteLogs applies.
                int size = getAuditEntriesCountPastDays(pastDays);
                LOGGER.debug("Audit entries count past "+pastDays+" days are "+size);
                // Run scheduler operations in batches.

                if(size <= 10000 && size !=0 ) {
                    LOGGER.debug("Audit Logs Entries count past "+pastDays+"days are less than 10000");
                    deleteLogs(size,pastDays);
                }
                else {
                    while(size>0) {
                        LOGGER.debug("Audit logs entries are greater than 10000,hence executing logs deletion in batches");
                        // Trace for 40000 old rows: entryDiff 30000 gives a 15000 delete and
                        // leaves 25000. Then entryDiff 15000 gives a 15000 delete and leaves
                        // 10000. Then entryDiff equals size because it is not above 10000, so
                        // 10000 are deleted and the loop ends at 0.
                        int entryDiff=size>10000 ?
                                size-10000 : size;
                        if(entryDiff >= 15000) {
                            deleteLogs(15000,pastDays);
                            size=size-15000;
                        }
                        else{
                            deleteLogs(entryDiff,pastDays);
                            size=size-entryDiff;
                        }
                    }
                }

                // The total is read once and then lowered locally by each batch size instead of
                // being counted again. Example with 25000 rows and a limit of 5000: a 15000 delete
                // leaves 10000, then a 5000 delete leaves 5000 and the loop stops.
                int auditEntryCountAfterSchedulerExecution = all().size();
                while(auditEntryCountAfterSchedulerExecution > numberOfEntries) {
                    LOGGER.debug("Audit Logs Entries after Scheduler operation are greater than "+numberOfEntries);
                    int entriesDiff = auditEntryCountAfterSchedulerExecution - numberOfEntries;
                    if(entriesDiff >= 15000) {
                        clearAuditLogs(15000);
                        auditEntryCountAfterSchedulerExecution = auditEntryCountAfterSchedulerExecution - 15000;
                    }
                    else{
                        clearAuditLogs(entriesDiff);
                        auditEntryCountAfterSchedulerExecution = auditEntryCountAfterSchedulerExecution - entriesDiff;
                    }
                }


                return null;
            }
        });
    }


    @Override
    public void clearAuditLogs(Integer excessCount) {
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Orders ascending and limits to excessCount, so the excessCount rows with the
                // earliest timestamps are deleted regardless of age.
                ao.delete((ao.find(MoAuditTracker.class,
                        Query.select().order("DATE_AND_TIME ASC").limit(excessCount))));
                return null;
            }
        });
    }

    @Override
    public List<MoAuditTracker> all() {
        // Loads every audit row into memory; the total here feeds the trimming loop in
        // deleteExcessAuditLogs.
        return Arrays.asList(ao.find(MoAuditTracker.class));
    }

    @Override
    public void clearAllAuditLogs() {
        // Deletes every row one entity at a time, with no date filter or limit.
        List<MoAuditTracker> auditLogsList = all();
        for(MoAuditTracker auditLog : auditLogsList){
            ao.delete(auditLog);
        }
    }

    @Override
    public void deleteLogs(Integer excessLogsCount,Integer pastDays) {
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMilliSecs = calendar.getTimeInMillis();
        // The 24L makes the product long, so large spans do not overflow int: 30 days is
        // 2,592,000,000 ms, above the int maximum.
        long filterLogsPeriodInMilliSecs = pastDays * 24L * 3600 * 1000;
        long timeInPast = currentTimeInMilliSecs - filterLogsPeriodInMilliSecs;
        Date period = new Date(timeInPast);
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Deletes at most excessLogsCount rows dated before the cutoff, earliest first.
                ao.delete((ao.find(MoAuditTracker.class,
                        Query.select().order("DATE_AND_TIME ASC").where(" DATE_AND_TIME < ? ",period).limit(excessLogsCount))));
                return null;
            }
        });
    }

    /**
     * The rows skipped use a fixed page size of 20 and do not follow recordPerPage. pageNumber is
     * 1-based, so page 1 skips no rows.
     */
    @Override
    public List<MoAuditTracker> getPaginatedLogs(Date date, Integer recordPerPage, Integer pageNumber) {

        // Returns rows dated at or after date, newest first, at most recordPerPage of them.
        return Arrays.asList(ao.find(MoAuditTracker.class,
                Query.select().order("DATE_AND_TIME DESC").where(" DATE_AND_TIME  >= ?",date).offset((pageNumber-1)*20).limit(recordPerPage)));
    }

    @Override
    public Integer getAuditEntriesCountByDateFilter(Date date) {
        // Counts rows at or after date, the same filter getPaginatedLogs uses.
        return ao.count(MoAuditTracker.class, Query.select().where(" DATE_AND_TIME >= ?",date));
    }

    @Override
    public Integer getAuditEntriesCountPastDays(Integer pastDays) {
        // Uses the same cutoff arithmetic as deleteLogs, so this count matches the rows deleteLogs
        // can target.
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMilliSecs = calendar.getTimeInMillis();
        long filterLogsPeriodInMilliSecs = pastDays * 24L * 3600 * 1000;
        long timeInPast = currentTimeInMilliSecs - filterLogsPeriodInMilliSecs;
        Date period = new Date(timeInPast);
        return ao.count(MoAuditTracker.class,
                Query.select().where(" DATE_AND_TIME < ? ",period));
    }
}
