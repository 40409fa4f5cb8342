package org.jalrenor.storage;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Plain JDBC over a {@link DataSource}: every call takes a connection of its own.
 * <p>
 * Parameters fill the {@code ?} placeholders in order; a {@link Collection} parameter fills a {@code #}
 * placeholder with as many {@code ?} as it has elements (an empty one with {@code NULL}, which matches nothing).
 * A {@code null} parameter is set as SQL NULL.
 */
@Slf4j
public class JdbcHelper {

    private final DataSource dataSource;

    public JdbcHelper(@Nonnull DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return the number of rows the statement changed
     */
    public int executeUpdate(@Nonnull String sql, Object... params) throws SQLException {
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = prepare(con, sql, params)) {
            return stmt.executeUpdate();
        }
    }

    /**
     * @return the result of the query; closing it also closes its statement and frees its connection
     */
    @Nonnull
    public ResultSet executeSelect(@Nonnull String sql, Object... params) throws SQLException {
        Connection con = dataSource.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = prepare(con, sql, params);
            return closingResultSet(stmt.executeQuery(), stmt, con);
        } catch (SQLException | RuntimeException e) {
            closeQuietly(stmt);
            closeQuietly(con);
            throw e;
        }
    }

    private PreparedStatement prepare(Connection con, String sql, @Nullable Object[] params) throws SQLException {
        List<Object> flat = new ArrayList<>();
        String expanded = expand(sql, params == null ? new Object[]{null} : params, flat);
        log.trace("Executing SQL: {}", expanded);
        PreparedStatement stmt = con.prepareStatement(expanded);
        try {
            for (int i = 0; i < flat.size(); i++) {
                Object param = flat.get(i);
                if (param == null) {
                    stmt.setNull(i + 1, nullType(stmt, i + 1));
                } else {
                    stmt.setObject(i + 1, param);
                }
            }
        } catch (SQLException | RuntimeException e) {
            closeQuietly(stmt);
            throw e;
        }
        return stmt;
    }

    /**
     * Replaces each {@code #} that stands for a Collection parameter with its placeholders and flattens the
     * parameters in the order of the placeholders. Quoted literals are left alone.
     */
    private static String expand(String sql, Object[] params, List<Object> flat) {
        StringBuilder sb = new StringBuilder(sql.length());
        int paramIndex = 0;
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '?' || c == '#')) {
                if (paramIndex >= params.length) {
                    throw new IllegalArgumentException("Too few parameters for SQL: " + sql);
                }
                Object param = params[paramIndex++];
                if (c == '#') {
                    if (!(param instanceof Collection<?> values)) {
                        throw new IllegalArgumentException("Parameter " + paramIndex + " for '#' is not a Collection");
                    }
                    sb.append(values.isEmpty() ? "NULL" : String.join(", ", Collections.nCopies(values.size(), "?")));
                    flat.addAll(values);
                    continue;
                }
                flat.add(param);
            }
            sb.append(c);
        }
        if (paramIndex != params.length) {
            throw new IllegalArgumentException("Too many parameters for SQL: " + sql);
        }
        return sb.toString();
    }

    private static int nullType(PreparedStatement stmt, int index) {
        try {
            return stmt.getParameterMetaData().getParameterType(index);
        } catch (SQLException | RuntimeException e) {
            return Types.NULL;
        }
    }

    private static ResultSet closingResultSet(ResultSet rs, PreparedStatement stmt, Connection con) {
        return (ResultSet) Proxy.newProxyInstance(JdbcHelper.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                        try (con; stmt; rs) {
                            return null;
                        }
                    }
                    try {
                        return method.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static void closeQuietly(@Nullable AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.debug("Failed to close {}", closeable, e);
            }
        }
    }
}
