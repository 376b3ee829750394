package com.atlassian.sal.api.transaction;

/**
 * Stand-in for SAL's TransactionCallback: the work run inside a transaction.
 */
public interface TransactionCallback<T> {
    T doInTransaction();
}
