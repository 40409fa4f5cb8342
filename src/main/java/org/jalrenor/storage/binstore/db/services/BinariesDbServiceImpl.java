package org.jalrenor.storage.binstore.db.services;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.BinariesInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.db.dao.BinariesDao;
import org.jalrenor.storage.binstore.db.entity.BinaryEntity;
import org.jalrenor.storage.binstore.db.entity.BinaryEntityWithValidation;
import org.jalrenor.storage.binstore.exceptions.BinaryDbException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.BinaryStoreInsertRetryException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.service.BinariesDbService;
import org.jalrenor.storage.common.ChecksumType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains some common operations to manage the DB changes on the binary objects
 * (implementations might support clusters)
 */
public class BinariesDbServiceImpl implements BinariesDbService {

    private static final Logger log = LoggerFactory.getLogger(BinariesDbServiceImpl.class);

    private final BinariesDao binariesDao;

    public BinariesDbServiceImpl(BinariesDao binariesDao) {
        this.binariesDao = binariesDao;
    }

    @Override
    public Optional<BinaryElement> findBinary(String checksumName, String checksum) throws BinaryDbException {
        try {
            BinaryEntity result = binariesDao.load(checksumName, checksum);
            // A null from the DAO means no row matched; it is not an error.
            return result != null ? Optional.of(toBinaryElement(result)) : Optional.empty();
        } catch (SQLException e) {
            throw new BinaryDbException("Storage error loading checksum ( " + checksumName + "): '" + checksum + "'", e);
        }
    }

    @Override
    public boolean exists(String sha1) {
        try {
            // Existence is always checked against the sha1 column, whatever checksum format the
            // argument has.
            return binariesDao.exists(ChecksumType.sha1.name(), sha1);
        } catch (SQLException sql) {
            log.debug("Failed existence check of path " + sha1, sql);
            throw new BinaryStorageException("Failed existence check of checksum " + sha1 + ": " + sql.getMessage(),
                    sql, 500);
        }
    }

    /**
     * Writes the specified record of the internal data storage
     *
     * @param sha1   SHA1 of the binary to write
     * @param sha2   SHA2 of the binary (not required if db doesn't allow)
     * @param md5    MD5 of the binary to write (not required if db remoteType doesn't allow)
     * @param length Length of the binary to write
     */
    @Nonnull
    @Override
    public BinaryElement insertRecordInDb(String sha1, String sha2, String md5, long length) throws BinaryDbException {
        validateBinaryInfo(sha1, sha2, md5, length);

        try {
            // If record already exist, return the existing binary
            Optional<BinaryElement> binaryOps = findBinary(ChecksumType.sha1.name(), sha1);
            BinaryElement binary;
            if (binaryOps.isEmpty()) {
                // Create new record
                binary = new BinaryElementImpl(sha1, sha2, md5, length);
                // A new record is built only from the caller's values, including a possibly blank
                // SHA2 or MD5.
                createDataRecord(toBinaryEntity(binary));
            } else {
                // Update the SHA2 if it is missing and the current client has it
                binary = updateSha2IfMissing(sha2, binaryOps.get());
            }

            // This is either the newly created element or the existing one, possibly with SHA2
            // added.
            return binary;
        } catch (SQLException e) {
            throw new BinaryDbException("Failed to insert new binary record: " + e.getMessage(), e);
        }
    }

    private BinaryElement updateSha2IfMissing(String sha2, BinaryElement binary) throws SQLException, BinaryDbException {
        // SHA2 is only filled when the stored one is blank and the caller supplied one. An
        // existing, different SHA2 is never overwritten. The caller's MD5 and length are ignored
        // for an existing record.
        if (StringUtils.isBlank(binary.getSha2()) && StringUtils.isNotBlank(sha2)) {
            setSha2Checksum(binary.getSha1(), sha2);

            // Load again to return the updated object
            BinaryEntity binaryEntity = binariesDao.load(ChecksumType.sha1.name(), binary.getSha1());
            if (binaryEntity == null) {
                throw new BinaryDbException("Could not find just updated binary record: " + binary);
            }
            binary = toBinaryElement(binaryEntity);
        }
        return binary;
    }

    /**
     * Validate sha1, length
     */
    private void validateBinaryInfo(String sha1, String sha2, String md5, long length) {
        // The instance is discarded; only the checks in its constructor matter. Invalid input
        // stops here before any database access.
        new BinaryEntityWithValidation(sha1, sha2, md5, length);
    }

    /**
     * In clustered environment same binary can be added simultaneously on different cluster nodes.
     * In that case we catch the expected exception and let the user try again to save the binary properly
     */
    private void createDataRecord(BinaryEntity binaryEntity) throws SQLException, BinaryStoreInsertRetryException {
        try {
            binariesDao.create(binaryEntity);
        } catch (SQLException e) {
            // Another node or thread inserted the same sha1 between the lookup and this create. It
            // is reported as a retry, not as a storage failure.
            if (isDuplicatedEntryException(e)) {
                // Simultaneous file save, need to check
                log.debug("Simultaneous insert of binary with sha1 {} detected, binary will be checked.", binaryEntity.getSha1(), e);
                // The element carries the values this call tried to insert, not the row the
                // concurrent writer stored. The caller must re-read to see the stored SHA2 or MD5.
                throw new BinaryStoreInsertRetryException(toBinaryElement(binaryEntity), e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public long getBinaryLengthBySha1(String sha1) throws BinaryDbException {
        try {
            return binariesDao.getSizeBySha1(sha1);
        } catch (SQLException e) {
            throw new BinaryDbException("Could not get the size of the binary due to " + e.getMessage(), e);
        }
    }

    @Override
    public long getStorageSize() throws BinaryDbException {
        try {
            return binariesDao.getTotalSize();
        } catch (SQLException e) {
            throw new BinaryDbException("Could not calculate total size due to " + e.getMessage(), e);
        }
    }

    @Override
    public boolean setSha2Checksum(String sha1, String sha2) throws BinaryDbException {
        try {
            // If we have sha2 for the binary store it, if not we're trying to set blank sha2 - it's ok.
            return binariesDao.insertSha2(sha1, sha2);
        } catch (SQLException e) {
            throw new BinaryDbException("Failed to set sha2 checksum " + sha2 + " for sha1 " + sha1);
        }
    }

    // Gets the binary storage total elements and its size
    @Override
    public BinariesInfo getBinariesInfo() throws BinaryDbException {
        try {
            return binariesDao.getCountAndTotalSize();
        } catch (SQLException e) {
            throw new BinaryDbException("Could not calculate total size due to " + e.getMessage(), e);
        }
    }

    // Find all binaries
    @Override
    public Collection<BinaryElement> findAllBinaries() throws BinaryDbException {
        try {
            Collection<BinaryEntity> allBinaries = binariesDao.findAll();
            // Sized to the DAO result, since every entity maps to exactly one element.
            List<BinaryElement> result = Lists.newArrayListWithCapacity(allBinaries.size());
            result.addAll(allBinaries.stream()
                    .map(this::toBinaryElement)
                    .collect(Collectors.toList()));
            return result;
        } catch (SQLException e) {
            throw new BinaryDbException("Could not retrieve all binary entries", e);
        }
    }

    // Delete an entry from the store by checksum if exist
    @Override
    public int deleteEntry(String sha1ToDelete) throws BinaryDbException {
        try {
            return binariesDao.deleteEntry(sha1ToDelete);
        } catch (SQLException e) {
            throw new BinaryDbException("Failed during delete", e);
        }
    }

    /**
     * Perform a Single iteration of search for binaries that have a matching checksum of a specific checksum type
     */
    @NonNull
    @Override
    public Collection<BinaryElement> search(String checksumName, Collection<String> validChecksums) throws BinaryDbException {
        try {
            return binariesDao.search(checksumName, validChecksums)
                    .stream()
                    .map(this::toBinaryElement)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            throw new BinaryDbException("Could not search for checksums of type " + checksumName, e);
        }
    }

    /**
     * Splits a collection of checksums of different types to its valid in type checksums, and search for them iteratively,
     * Then returns a set containing all found binaries that matches any of the supplied checksums
     *
     * @param checksums Collection of checksums to search for (strings that represents different types)
     * @return Set of binary elements that can be found by the checksums
     */
    @NonNull
    @Override
    public Set<BinaryElement> findBinaries(@Nullable Collection<String> checksums) throws BinaryDbException {
        Set<BinaryElement> results = Sets.newHashSet();
        // Null or empty input returns an empty set without querying the database.
        if (null != checksums && !checksums.isEmpty()) {
            // One query per base checksum type. A string that is valid for several types is
            // searched under each of them, and all hits are merged into one set.
            for (ChecksumType checksumType : ChecksumType.BASE_CHECKSUM_TYPES) {
                // Get checksums of the current type from the list of checksums
                Collection<String> checksumsOfType = getChecksumsofType(checksumType, checksums);
                // Search the DB in a single query for the checksums of the current type
                results.addAll(search(checksumType.name(), checksumsOfType));
            }
        }
        return results;
    }

    /**
     * Returns the number of binaries that have a SHA1 but are missing a SHA2 value
     */
    @Override
    public int getSha1ForMissingSha2Count() {
        try {
            return binariesDao.getSha1ForMissingSha2Count();
        } catch (SQLException e) {
            throw new BinaryDbException("Failed finding missing sha2", e);
        }
    }

    /**
     * Returns a batch of SHA1 that are missing a SHA2 value.
     */
    @Override
    public List<String> getSha1ForMissingSha2(int offset, int pageSize) {
        try {
            return binariesDao.getSha1ForMissingSha2(offset, pageSize);
        } catch (SQLException e) {
            throw new BinaryDbException("Failed finding missing sha2", e);
        }
    }

    private Collection<String> getChecksumsofType(ChecksumType checksumType, Collection<String> checksums) {
        // Strings not valid for this type are dropped. A string valid for no type is never
        // searched.
        return checksums.stream()
                .filter(checksumType::isValid)
                .collect(Collectors.toSet());
    }

    private BinaryElement toBinaryElement(BinaryEntity bd) {
        return new BinaryElementImpl(bd.getSha1(), bd.getSha2(), bd.getMd5(), bd.getLength());
    }

    private BinaryEntity toBinaryEntity(BinaryElement be) {
        return new BinaryEntity(be.getSha1(), be.getSha2(), be.getMd5(), be.getLength());
    }

    /**
     * In clustered database, the concurrent insert of same binaries should be handled.
     *
     * @param exception Thrown SQL exception
     * @return True if exception indicates for duplicate entry in db
     */
    private boolean isDuplicatedEntryException(SQLException exception) {
        String message = exception.getMessage();
        // Duplicates are recognised only by message text, not SQL state. Drivers whose messages
        // lack these phrases have their errors rethrown as plain SQL failures.
        return message.contains("duplicate key") || message.contains("Duplicate entry") || message.contains("unique constraint");
    }
}
