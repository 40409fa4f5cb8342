package org.jalrenor.storage.binstore.providers.base;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A task to upload a binary of a repository to its remote, kept in the binaries tasks table until it is done.
 */
@Getter
@Builder
@ToString
public class PersistedRemoteTask {

    private final long id;
    private final String sha1;
    private final String repoKey;
    private final String remoteUrl;
}
