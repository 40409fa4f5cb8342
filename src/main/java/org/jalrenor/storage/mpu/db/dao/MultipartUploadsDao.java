/*
 * Stores multipart upload records in one table keyed by upload id, with epoch-millisecond created
 * and modified times, a temp path, a status string and an optional JSON data column. Writes run
 * fixed SQL strings through JdbcHelper. Reads build their query on each call with QueryWriter for
 * the configured DbType, and multipartUpload maps each row to an entity. The data value goes
 * through the shared Jackson mapper in both directions, and PostgreSQL gets an explicit json cast
 * on its placeholder. Every update also refreshes modified_date, and zero affected rows counts as
 * a failure.
 */
package org.jalrenor.storage.mpu.db.dao;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadEntity;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.storage.util.BinStoreJacksonUtil;
import org.jalrenor.storage.util.querybuilder.QueryWriter;

@Slf4j
public class MultipartUploadsDao {
    /**
     * The order here must match the six INSERT placeholders; reads pick columns by name, so only
     * the INSERT depends on it.
     */
    public static final String COLUMNS = "upload_id, created_date, temp_path, status, modified_date, data";
    public static final String TABLE_NAME = "storage_multipart_uploads";

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
    private static final String UPDATE_STATUS =
            "UPDATE " + TABLE_NAME + " SET status = ?, modified_date = ?\n" +
                    "WHERE upload_id = ?\n";
    /**
     * The %s is filled by jsonParamPlaceholder before each execution, so this template is never
     * sent to the database as is.
     */
    private static final String UPDATE_DATA =
            "UPDATE " + TABLE_NAME + " SET data = %s, modified_date = ?\n" +
                    "WHERE upload_id = ?\n";
    private static final String UPDATE_DATA_AND_STATUS =
            "UPDATE " + TABLE_NAME + " SET data = %s, status = ?, modified_date = ?\n" +
                    "WHERE upload_id = ?\n";
    private static final String UPDATE_MODIFIED_DATE =
            "UPDATE " + TABLE_NAME + " SET modified_date = ? WHERE upload_id = ?";
    private static final String DELETE_BY_CREATED_DATE = "DELETE FROM " + TABLE_NAME + " WHERE created_date < ?";

    private final JdbcHelper jdbcHelper;
    /**
     * Selects both the QueryWriter dialect and whether JSON parameters get a PostgreSQL cast.
     */
    private final DbType dbType;

    public MultipartUploadsDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
    }

    public void add(@NonNull String uploadId, @NonNull String tempPath, @NonNull String status) throws SQLException {
        // One timestamp is used for both created_date and modified_date, so a new row has equal
        // values, and data stays NULL until updateData or updateStatusAndData runs.
        long now = System.currentTimeMillis();
        jdbcHelper.executeUpdate(INSERT_SQL, uploadId, now, tempPath, status, now, null);
        log.debug("Created new multipart upload record with upload id: {} and temp path: {}", uploadId, tempPath);
    }

    public void updateStatus(@NonNull String uploadId, @NonNull String status) throws SQLException {
        int affectedRows = jdbcHelper.executeUpdate(UPDATE_STATUS, status, System.currentTimeMillis(), uploadId);
        // Zero rows means no record has this upload id; it is reported as a SQLException, which
        // the service layer wraps.
        if (affectedRows < 1) {
            throw new SQLException("Failed to update the requested row");
        }
        log.debug("Updated status: {} for multipart upload: {}", status, uploadId);
    }

    public void updateData(@NonNull String uploadId, @NonNull MultipartUploadData data) throws SQLException {
        // On PostgreSQL the statement becomes "SET data = ?::json, modified_date = ?", so the
        // bound JSON text is cast to json; other databases bind plain "?".
        int affectedRows = jdbcHelper.executeUpdate(String.format(UPDATE_DATA, jsonParamPlaceholder()),
                serializeClassToJson(data), System.currentTimeMillis(), uploadId);
        if (affectedRows < 1) {
            // Unlike updateStatus, a missing upload id here is reported with
            // MultipartUploadException rather than SQLException.
            throw new MultipartUploadException("Upload id don't exist - can't update data");
        }
        log.debug("Updated data with sha1: {} for multipart upload: {}", data.getSha1(), uploadId);
    }

    public void updateStatusAndData(@NonNull String uploadId, @NonNull String status, @NonNull MultipartUploadData data) throws SQLException {
        int affectedRows = jdbcHelper.executeUpdate(String.format(UPDATE_DATA_AND_STATUS, jsonParamPlaceholder()),
                serializeClassToJson(data), status, System.currentTimeMillis(), uploadId);
        if (affectedRows < 1) {
            throw new MultipartUploadException("Failed to found relevant upload id to update data and status for");
        }
        log.debug("Updated status: {} and data: {}, for multipart upload: {}", status, data.getSha1(), uploadId);
    }

    public void updateModifiedDate(@NonNull String uploadId) throws SQLException {
        int affectedRows = jdbcHelper.executeUpdate(UPDATE_MODIFIED_DATE, System.currentTimeMillis(), uploadId);
        if (affectedRows < 1) {
            throw new MultipartUploadException("Failed to update modified date for " + uploadId);
        }
        log.debug("Updated modified date for multipart upload: {}", uploadId);
    }

    public MultipartUploadEntity getByUploadId(String uploadId) throws SQLException {
        // The query is rebuilt on every call, and limit(1) stops after the first match even if
        // duplicates exist.
        String selectByUploadId = new QueryWriter(dbType)
                .select(COLUMNS).from(TABLE_NAME).where("upload_id = ?").limit(1)
                .build();
        // Try-with-resources closes the ResultSet on return or on the not-found throw.
        try (ResultSet rs = jdbcHelper.executeSelect(selectByUploadId, uploadId)) {
            if (rs.next()) {
                return multipartUpload(rs);
            } else {
                throw new MultipartUploadException("Cannot find a suitable upload id");
            }
        }
    }

    public List<MultipartUploadEntity> getByStatus(String status) throws SQLException {
        List<MultipartUploadEntity> multipartUploadEntities = new ArrayList<>();
        String query = new QueryWriter(dbType)
                .select(COLUMNS).from(TABLE_NAME).where("status = ?")
                .build();
        try (ResultSet rs = jdbcHelper.executeSelect(query, status)) {
            while (rs.next()) {
                multipartUploadEntities.add(multipartUpload(rs));
            }
            return multipartUploadEntities;
        }
    }

    /**
     * Strictly less than: with date 1000, a row created at 999 is returned and one created at 1000
     * is not.
     */
    public List<MultipartUploadEntity> getByCreatedDateLowerThen(long date) throws SQLException {
        List<MultipartUploadEntity> multipartUploadEntities = new ArrayList<>();
        String query = new QueryWriter(dbType)
                .select(COLUMNS).from(TABLE_NAME).where("created_date < ?")
                .build();
        try (ResultSet rs = jdbcHelper.executeSelect(query, date)) {
            while (rs.next()) {
                multipartUploadEntities.add(multipartUpload(rs));
            }
            return multipartUploadEntities;
        }
    }

    /**
     * @return Number of deleted rows
     */
    public int deleteByCreatedDate(long date) throws SQLException {
        // Uses the same strict cutoff as getByCreatedDateLowerThen, so the same date targets the
        // same rows.
        return jdbcHelper.executeUpdate(DELETE_BY_CREATED_DATE, date);
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so a missing timestamp becomes 0, not null.
     */
    private MultipartUploadEntity multipartUpload(ResultSet rs) throws SQLException {
        return MultipartUploadEntity.builder()
                .uploadId(rs.getString("upload_id"))
                .createdDate(rs.getLong("created_date"))
                .tempPath(rs.getString("temp_path"))
                .status(rs.getString("status"))
                .modifiedDate(rs.getLong("modified_date"))
                .data(deserializeJson(rs.getString("data"), MultipartUploadData.class))
                .build();
    }

    private <T> T deserializeJson(String jsonData, Class<T> valueType) {
        try {
            // Rows written by add have NULL data, so their entities carry null data until a data
            // update.
            if (jsonData == null) {
                return null;
            }
            return BinStoreJacksonUtil.getObjectMapper().readValue(jsonData, valueType);
        } catch (Exception e) {
            // Any failure, including a JSON shape that does not fit the target class, is rethrown
            // with only its message kept.
            throw new MultipartUploadException("Error deserializing JSON: " + e.getMessage());
        }
    }

    private <T> String serializeClassToJson(T object) {
        // A null object binds SQL NULL; the public update methods here require non-null data, so
        // they always store JSON text.
        if (object == null) {
            return null;
        }
        try {
            return BinStoreJacksonUtil.getObjectMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new MultipartUploadException("Error serializing JSON: " + e.getMessage());
        }
    }

    private String jsonParamPlaceholder() {
        return dbType == DbType.POSTGRESQL ? "?::json" : "?";
    }
}
