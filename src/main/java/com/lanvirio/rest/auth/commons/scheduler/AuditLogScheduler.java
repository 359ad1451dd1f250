/*
 * Owns a single daemon thread that runs the handler's audit log deletion at once and then once a
 * day. Start and stop are synchronized on the object, so repeated calls do not stack jobs.
 * unschedule only cancels the current job and leaves the executor in place, so schedule can start
 * a new one later.
 */
package com.lanvirio.rest.auth.commons.scheduler;

import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the audit log clean-up (MoRESTPluginHandler.deleteLogs) once a day, first at once.
 */
public class AuditLogScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogScheduler.class);
    private final MoRESTPluginHandler pluginHandler;
    /**
     * A daemon thread, so a waiting run does not keep the JVM from exiting.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "restauth-audit-log-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> job;

    public AuditLogScheduler(MoRESTPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    /**
     * Starts the daily job; when it is already scheduled, nothing changes.
     */
    public synchronized void schedule() {
        // A job that was cancelled, or that ended by throwing, counts as done, so a new one may be
        // scheduled in its place.
        if (job != null && !job.isDone()) {
            LOGGER.debug("Audit log job is already scheduled");
            return;
        }
        // Zero initial delay, then one day between starts; runs never overlap because the executor
        // has a single thread.
        job = executor.scheduleAtFixedRate(this::deleteLogs, 0, 1, TimeUnit.DAYS);
        LOGGER.debug("Audit log job scheduled");
    }

    public synchronized void unschedule() {
        if (job != null) {
            // Passing false lets a run already in progress finish; only later runs are dropped.
            job.cancel(false);
            job = null;
            LOGGER.debug("Audit log job unscheduled");
        }
    }

    private void deleteLogs() {
        try {
            pluginHandler.deleteLogs();
        } catch (Exception e) {
            // a failed run must not end the daily schedule
            LOGGER.error("An error occurred while deleting audit logs " + e);
        }
    }
}
