package com.atlassian.sal.api.transaction;

/**
 * Stand-in of SAL's transaction callback for running the plug-in without Confluence.
 */
public interface TransactionCallback<T> {

    T doInTransaction();
}
