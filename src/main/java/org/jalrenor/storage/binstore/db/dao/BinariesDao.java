package org.jalrenor.storage.binstore.db.dao;

import com.google.common.collect.Iterables;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.BinariesInfo;
import org.jalrenor.storage.binstore.db.entity.BinaryEntity;
import org.jalrenor.storage.util.querybuilder.QueryWriter;

/**
 * Handles all CRUD operations on the binaries table.
 * The checksum names are those of {@code ChecksumType}: sha1, sha256 (kept in the sha2 column) and md5.
 */
@Slf4j
@Builder
@SuppressWarnings({"SqlResolve", "SqlNoDataSourceInspection"})
public class BinariesDao {

    public static final String COLUMNS = "sha1, sha2, md5, bin_length";
    public static final String TABLE_NAME = "binaries";

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (" + COLUMNS + ") VALUES (?, ?, ?, ?)";
    private static final String UPDATE_SHA2_SQL = "UPDATE " + TABLE_NAME + " SET sha2 = ? WHERE sha1 = ?";
    private static final String DELETE_SQL = "DELETE FROM " + TABLE_NAME + " WHERE sha1 = ?";
    private static final String SELECT_ALL_SQL = "SELECT " + COLUMNS + " FROM " + TABLE_NAME;
    private static final String SELECT_SIZE_SQL = "SELECT bin_length FROM " + TABLE_NAME + " WHERE sha1 = ?";
    private static final String SELECT_TOTAL_SIZE_SQL = "SELECT SUM(bin_length) FROM " + TABLE_NAME;
    private static final String SELECT_COUNT_AND_SIZE_SQL = "SELECT COUNT(*), SUM(bin_length) FROM " + TABLE_NAME;
    private static final String SELECT_MISSING_SHA2_COUNT_SQL = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE sha2 IS NULL";

    /** Chunk size of the prune queries (set by the configuration, not used by the calls here yet) */
    private final int binaryProviderPruneChunkSizeInt;
    /** Most checksums one search query asks for */
    private final int dbOperationsBulkSizeInt;
    private final DbType dbType;
    private final JdbcHelper jdbcHelper;
    /** Sum the sizes in chunks of totalSizeQueryChunkSize rows, sleeping totalSizeDelayMillis between them */
    private final boolean totalSizeUseChunks;
    private final int totalSizeQueryChunkSize;
    private final int totalSizeDelayMillis;

    @Nullable
    public BinaryEntity load(@Nonnull String checksumName, @Nonnull String checksum) throws SQLException {
        String sql = new QueryWriter(dbType).select(COLUMNS).from(TABLE_NAME)
                .where(column(checksumName) + " = ?").limit(1).build();
        try (ResultSet rs = jdbcHelper.executeSelect(sql, checksum)) {
            return rs.next() ? binary(rs) : null;
        }
    }

    public boolean exists(@Nonnull String checksumName, @Nonnull String checksum) throws SQLException {
        String sql = new QueryWriter(dbType).select("sha1").from(TABLE_NAME)
                .where(column(checksumName) + " = ?").limit(1).build();
        try (ResultSet rs = jdbcHelper.executeSelect(sql, checksum)) {
            return rs.next();
        }
    }

    /**
     * Inserts the binary; blank sha2 and md5 are kept as NULL.
     *
     * @throws SQLException on DB errors, a record with the same sha1 included
     */
    public void create(@Nonnull BinaryEntity binary) throws SQLException {
        jdbcHelper.executeUpdate(INSERT_SQL, binary.getSha1(), StringUtils.trimToNull(binary.getSha2()),
                StringUtils.trimToNull(binary.getMd5()), binary.getLength());
        log.debug("Created binary record {}", binary);
    }

    /**
     * @return the length of the binary, -1 if there is no such record
     */
    public long getSizeBySha1(@Nonnull String sha1) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_SIZE_SQL, sha1)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    /**
     * @return the total length of all binaries, summed in chunks over the sha1 order when totalSizeUseChunks
     */
    public long getTotalSize() throws SQLException {
        if (!totalSizeUseChunks) {
            try (ResultSet rs = jdbcHelper.executeSelect(SELECT_TOTAL_SIZE_SQL)) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
        int chunkSize = Math.max(1, totalSizeQueryChunkSize);
        String sql = new QueryWriter(dbType).select("sha1, bin_length").from(TABLE_NAME).where("sha1 > ?")
                .orderBy("sha1").limit(chunkSize).build();
        long total = 0;
        String lastSha1 = "";
        while (true) {
            int rows = 0;
            try (ResultSet rs = jdbcHelper.executeSelect(sql, lastSha1)) {
                while (rs.next()) {
                    lastSha1 = rs.getString(1);
                    total += rs.getLong(2);
                    rows++;
                }
            }
            if (rows < chunkSize) {
                return total;
            }
            sleepBetweenChunks();
        }
    }

    /**
     * Sets the sha2 of a binary; a blank sha2 is not set.
     *
     * @return true if a record was updated
     */
    public boolean insertSha2(@Nonnull String sha1, @Nullable String sha2) throws SQLException {
        if (StringUtils.isBlank(sha2)) {
            return false;
        }
        return jdbcHelper.executeUpdate(UPDATE_SHA2_SQL, sha2, sha1) > 0;
    }

    @Nonnull
    public BinariesInfo getCountAndTotalSize() throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_COUNT_AND_SIZE_SQL)) {
            return rs.next() ? new BinariesInfo(rs.getLong(1), rs.getLong(2)) : new BinariesInfo(0, 0);
        }
    }

    @Nonnull
    public Collection<BinaryEntity> findAll() throws SQLException {
        List<BinaryEntity> binaries = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_ALL_SQL)) {
            while (rs.next()) {
                binaries.add(binary(rs));
            }
        }
        return binaries;
    }

    /**
     * @return the number of deleted records
     */
    public int deleteEntry(@Nonnull String sha1) throws SQLException {
        return jdbcHelper.executeUpdate(DELETE_SQL, sha1);
    }

    /**
     * Finds the binaries whose checksum of the given type is one of the checksums, querying
     * dbOperationsBulkSizeInt checksums at a time.
     */
    @Nonnull
    public Collection<BinaryEntity> search(@Nonnull String checksumName, @Nonnull Collection<String> checksums)
            throws SQLException {
        List<BinaryEntity> binaries = new ArrayList<>();
        if (checksums.isEmpty()) {
            return binaries;
        }
        String sql = SELECT_ALL_SQL + " WHERE " + column(checksumName) + " IN (#)";
        for (List<String> chunk : Iterables.partition(checksums, Math.max(1, dbOperationsBulkSizeInt))) {
            try (ResultSet rs = jdbcHelper.executeSelect(sql, chunk)) {
                while (rs.next()) {
                    binaries.add(binary(rs));
                }
            }
        }
        return binaries;
    }

    public int getSha1ForMissingSha2Count() throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_MISSING_SHA2_COUNT_SQL)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * @return a page, in sha1 order, of the sha1s of binaries that have no sha2
     */
    @Nonnull
    public List<String> getSha1ForMissingSha2(int offset, int pageSize) throws SQLException {
        String sql = new QueryWriter(dbType).select("sha1").from(TABLE_NAME).where("sha2 IS NULL")
                .orderBy("sha1").offset(offset).limit(pageSize).build();
        List<String> sha1s = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(sql)) {
            while (rs.next()) {
                sha1s.add(rs.getString(1));
            }
        }
        return sha1s;
    }

    private void sleepBetweenChunks() throws SQLException {
        if (totalSizeDelayMillis > 0) {
            try {
                Thread.sleep(totalSizeDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while summing the binaries size", e);
            }
        }
    }

    private static String column(String checksumName) {
        return switch (checksumName) {
            case "sha1" -> "sha1";
            case "sha256" -> "sha2";
            case "md5" -> "md5";
            default -> throw new IllegalArgumentException("Unknown checksum type: " + checksumName);
        };
    }

    private static BinaryEntity binary(ResultSet rs) throws SQLException {
        return new BinaryEntity(rs.getString("sha1"), rs.getString("sha2"), rs.getString("md5"),
                rs.getLong("bin_length"));
    }
}
