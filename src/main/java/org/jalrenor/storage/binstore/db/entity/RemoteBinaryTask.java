/*
 * Lombok-generated mutable data holder with a builder, carrying a SHA1, a repository key, counters
 * and optional start and server fields.
 */
package org.jalrenor.storage.binstore.db.entity;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RemoteBinaryTask {
    private long id;
    private String sha1;
    private long time;
    private String localRepoKey;
    private int count;
    private int remoteUrlHash;
    /**
     * Boxed Long, unlike the primitive time field, so it can stay null.
     */
    @Nullable
    private Long startTime;
    @Nullable
    private String serverId;
}
