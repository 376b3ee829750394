package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

/**
 * Stand-in for the ActiveObjects plugin's ActiveObjects: hands on to a net.java.ao
 * EntityManager on an in-memory H2 database, with the plugin's entities migrated.
 */
public class ActiveObjects {
    private final EntityManager entityManager;

    @SafeVarargs
    public ActiveObjects(String databaseName, Class<? extends RawEntity<?>>... entities) {
        entityManager = EntityManagerBuilder.url("jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1")
                .username("sa").password("").none()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
        try {
            entityManager.migrate(entities);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return entityManager.create(type);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    /**
     * Find entities
     * @param type Entity type
     * @param query Query
     * @return entities found
     */
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Run the callback in a database transaction, one at a time
     * @param callback TransactionCallback
     * @return what the callback returns
     */
    public synchronized <T> T executeInTransaction(final TransactionCallback<T> callback) {
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
