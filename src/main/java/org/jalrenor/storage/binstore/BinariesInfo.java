package org.jalrenor.storage.binstore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The number of binaries in the binaries table and their total size in bytes.
 */
@Getter
@ToString
@AllArgsConstructor
public class BinariesInfo {
    private final long binariesCount;
    private final long binariesSize;
}
