package com.atlassian.sal.api.transaction;

/**
 * Stand-in of SAL's transaction template for running the plug-in without Confluence.
 */
public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> callback);
}
