/*
 * Accumulates what a prune did: fileScanned and fileRemoved bump their counters, fileRemoved also
 * adds the removed bytes, and addError keeps messages in call order.
 */
package org.jalrenor.storage.common.prune;

import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * What a prune found and removed.
 */
@Getter
@ToString
public class PruneStatusReport {

    private int filesScanned;
    private int filesRemoved;
    /**
     * A long, so byte totals past the int range still add up.
     */
    private long bytesRemoved;
    private final List<String> errors = new ArrayList<>();

    public void fileScanned() {
        filesScanned++;
    }

    public void fileRemoved(long bytes) {
        filesRemoved++;
        bytesRemoved += bytes;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
