package org.jalrenor.storage.binstore.providers.base;

import java.sql.SQLException;

/**
 * Keeps the tasks of a provider in the database.
 */
public interface PersistedTaskManager<T> {

    void put(T task) throws SQLException;

    void updateError(T task) throws SQLException;

    void delete(T task) throws SQLException;
}
