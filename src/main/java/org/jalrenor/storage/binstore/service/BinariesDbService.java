package org.jalrenor.storage.binstore.service;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.storage.binstore.BinariesInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryDbException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * The records of the binaries in the database.
 */
public interface BinariesDbService {

    /**
     * @param checksumName the name of a {@code ChecksumType} (sha1, sha256, md5)
     * @return the binary whose checksum of that type is the given one
     */
    Optional<BinaryElement> findBinary(String checksumName, String checksum) throws BinaryDbException;

    boolean exists(String sha1);

    /**
     * Inserts a record, or gives an existing record with the same sha1 the sha2 it misses.
     *
     * @return the binary as it is in the database
     * @throws IllegalArgumentException on a malformed checksum or length
     */
    @Nonnull
    BinaryElement insertRecordInDb(String sha1, String sha2, String md5, long length) throws BinaryDbException;

    long getBinaryLengthBySha1(String sha1) throws BinaryDbException;

    /**
     * @return the total length of all binaries
     */
    long getStorageSize() throws BinaryDbException;

    /**
     * @return true if the sha2 was set
     */
    boolean setSha2Checksum(String sha1, String sha2) throws BinaryDbException;

    BinariesInfo getBinariesInfo() throws BinaryDbException;

    Collection<BinaryElement> findAllBinaries() throws BinaryDbException;

    /**
     * @return the number of deleted records
     */
    int deleteEntry(String sha1ToDelete) throws BinaryDbException;

    /**
     * @return the binaries whose checksum of the given type is one of the checksums
     */
    Collection<BinaryElement> search(String checksumName, Collection<String> validChecksums) throws BinaryDbException;

    /**
     * @param checksums checksums of mixed types
     * @return the binaries any of the checksums finds
     */
    Set<BinaryElement> findBinaries(@Nullable Collection<String> checksums) throws BinaryDbException;

    int getSha1ForMissingSha2Count();

    /**
     * @return a page of the sha1s of binaries that have no sha2
     */
    List<String> getSha1ForMissingSha2(int offset, int pageSize);
}
