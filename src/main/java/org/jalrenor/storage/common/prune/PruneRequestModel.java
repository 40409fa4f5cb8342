package org.jalrenor.storage.common.prune;

import lombok.Builder;
import lombok.Getter;

/**
 * The arguments of a prune of stored files that no binary record names.
 */
@Getter
@Builder
public class PruneRequestModel {

    /**
     * Epoch seconds: files newer than this are kept, as their record may not be written yet. 0 keeps none back.
     */
    private final long skipBlobsNewerThan;
}
