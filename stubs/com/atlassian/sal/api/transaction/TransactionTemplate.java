package com.atlassian.sal.api.transaction;

/**
 * Stand-in for SAL's TransactionTemplate: runs the callback, one at a time.
 */
public class TransactionTemplate {

    /**
     * Run the callback
     * @param callback TransactionCallback
     * @return what the callback returns
     */
    public synchronized <T> T execute(TransactionCallback<T> callback) {
        // No rollback here: a callback that throws keeps its changes, whereas SAL rolls the
        // transaction back.
        return callback.doInTransaction();
    }
}
