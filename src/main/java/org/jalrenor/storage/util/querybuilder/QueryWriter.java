/*
 * Collects clauses through chained setters, each of which overwrites any earlier value. build then
 * joins them in SELECT, FROM, WHERE, ORDER BY and paging order. Clause text is appended verbatim,
 * so callers pass complete SQL fragments.
 */
package org.jalrenor.storage.util.querybuilder;

import jakarta.annotation.Nonnull;

import org.jalrenor.storage.DbType;

/**
 * Writes a SELECT statement with the row-limit syntax of the given {@link DbType}:
 * {@code OFFSET n ROWS FETCH NEXT m ROWS ONLY} on Derby, {@code LIMIT m OFFSET n} on the others.
 */
public class QueryWriter {

    private final DbType dbType;
    private String select;
    private String from;
    private String where;
    private String orderBy;
    /**
     * Boxed so that null means the clause was never set; zero is a real value and is still
     * written.
     */
    private Long offset;
    private Long limit;

    public QueryWriter(@Nonnull DbType dbType) {
        this.dbType = dbType;
    }

    public QueryWriter select(String columns) {
        this.select = columns;
        return this;
    }

    public QueryWriter from(String table) {
        this.from = table;
        return this;
    }

    public QueryWriter where(String condition) {
        this.where = condition;
        return this;
    }

    public QueryWriter orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public QueryWriter offset(long offset) {
        this.offset = offset;
        return this;
    }

    public QueryWriter limit(long limit) {
        this.limit = limit;
        return this;
    }

    @Nonnull
    public String build() {
        // Select and from are required; where, order and paging are optional.
        if (select == null || from == null) {
            throw new IllegalStateException("A query needs select and from");
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(from);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // With offset 20 and limit 10 Derby gets " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"; either
        // part can appear alone.
        if (dbType == DbType.DERBY) {
            if (offset != null) {
                sql.append(" OFFSET ").append(offset).append(" ROWS");
            }
            if (limit != null) {
                sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
        } else {
            // With limit 10 and offset 20 this writes " LIMIT 10 OFFSET 20". With only offset 20,
            // PostgreSQL gets " OFFSET 20", while the other types get " LIMIT 9223372036854775807
            // OFFSET 20".
            if (limit != null) {
                sql.append(" LIMIT ").append(limit);
            } else if (offset != null && dbType != DbType.POSTGRESQL) {
                // MySQL and MariaDB take an offset only after a limit
                sql.append(" LIMIT ").append(Long.MAX_VALUE);
            }
            if (offset != null) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }
}
