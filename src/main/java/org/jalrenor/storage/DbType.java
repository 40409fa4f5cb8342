package org.jalrenor.storage;

/**
 * The database types the data layer knows: the DAOs and {@link org.jalrenor.storage.util.querybuilder.QueryWriter}
 * branch on them for locking and row-limit syntax.
 */
public enum DbType {
    DERBY,
    POSTGRESQL,
    MYSQL,
    MARIADB
}
