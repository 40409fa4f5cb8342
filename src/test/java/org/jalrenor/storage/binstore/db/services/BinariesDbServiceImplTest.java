package org.jalrenor.storage.binstore.db.services;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.DerbyTestDb;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.BinariesInfo;
import org.jalrenor.storage.binstore.db.dao.BinariesDao;
import org.jalrenor.storage.binstore.exceptions.BinaryStoreInsertRetryException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BinariesDbServiceImplTest {

    private DataSource dataSource;
    private BinariesDbServiceImpl service;

    @BeforeEach
    void setUp() throws SQLException {
        dataSource = DerbyTestDb.createDataSource();
        service = service(new JdbcHelper(dataSource), false);
    }

    /**
     * Bulk size 2 and query chunk size 2 make the five-row tests span three bulks or chunks. Pass
     * chunks=true to get the size by chunked queries.
     */
    private static BinariesDbServiceImpl service(JdbcHelper jdbcHelper, boolean chunks) {
        return new BinariesDbServiceImpl(BinariesDao.builder().dbType(DbType.DERBY).jdbcHelper(jdbcHelper)
                .dbOperationsBulkSizeInt(2).totalSizeUseChunks(chunks).totalSizeQueryChunkSize(2)
                .totalSizeDelayMillis(1).build());
    }

    /**
     * Zero-padded lower-case hex of the given length, e.g. hex(1, 40) is 39 zeros then "1", a
     * well-formed sha1 value.
     */
    private static String hex(int i, int length) {
        return String.format("%0" + length + "x", i);
    }

    @Test
    void insertFindExistsAndSetMissingSha2() {
        String sha1 = hex(1, 40);
        BinaryElement inserted = service.insertRecordInDb(sha1, null, hex(1, 32), 10);
        assertNull(inserted.getSha2());
        assertEquals(inserted, service.findBinary("sha1", sha1).orElseThrow());
        assertTrue(service.exists(sha1));
        assertFalse(service.exists(hex(2, 40)));
        assertEquals(10, service.getBinaryLengthBySha1(sha1));

        // A second insert of a known sha1 fills in its missing sha2 instead of adding a row; the
        // count of 1 below confirms it.
        BinaryElement updated = service.insertRecordInDb(sha1, hex(1, 64), hex(1, 32), 10);
        assertEquals(hex(1, 64), updated.getSha2());
        assertEquals(updated, service.findBinary("sha256", hex(1, 64)).orElseThrow());
        assertTrue(service.findBinary("md5", hex(9, 32)).isEmpty());

        // Rejected: a sha1 that is not 40 hex chars, a non-hex sha2, a non-hex md5 and a negative
        // length. None of them leaves a row behind.
        assertThrows(IllegalArgumentException.class, () -> service.insertRecordInDb("abc", null, null, 1));
        assertThrows(IllegalArgumentException.class, () -> service.insertRecordInDb(hex(3, 40), "xyz", null, 1));
        assertThrows(IllegalArgumentException.class, () -> service.insertRecordInDb(hex(3, 40), null, "g", 1));
        assertThrows(IllegalArgumentException.class, () -> service.insertRecordInDb(hex(3, 40), null, null, -1));
        assertEquals(1, service.findAllBinaries().size());
    }

    @Test
    void findBinariesSearchSizesAndDelete() {
        for (int i = 1; i <= 5; i++) {
            service.insertRecordInDb(hex(i, 40), hex(i, 64), hex(i, 32), i * 100L);
        }
        // Each value is matched by its length against sha1, sha256 or md5. Unknown values (hex(7,
        // 40)) and malformed ones ("bad") are skipped without failing the lookup.
        Set<String> found = service.findBinaries(List.of(hex(1, 40), hex(2, 64), hex(3, 32), hex(7, 40), "bad"))
                .stream().map(BinaryElement::getSha1).collect(Collectors.toSet());
        assertEquals(Set.of(hex(1, 40), hex(2, 40), hex(3, 40)), found);
        // Only the named column is searched, and hex(8, 40) is absent, so 3 of the 4 match.
        assertEquals(3, service.search("sha1", List.of(hex(1, 40), hex(4, 40), hex(5, 40), hex(8, 40))).size());
        assertTrue(service.findBinaries(null).isEmpty());

        BinariesInfo info = service.getBinariesInfo();
        assertEquals(5, info.getBinariesCount());
        // 100 + 200 + 300 + 400 + 500 = 1500.
        assertEquals(1500, info.getBinariesSize());
        assertEquals(1500, service.getStorageSize());
        // The chunked size query must give the same total as the single one.
        assertEquals(1500, service(new JdbcHelper(dataSource), true).getStorageSize());

        assertEquals(1, service.deleteEntry(hex(5, 40)));
        assertEquals(0, service.deleteEntry(hex(5, 40)));
        // 1500 minus the 500 bytes of hex(5, 40).
        assertEquals(1000, service(new JdbcHelper(dataSource), true).getStorageSize());
        // A sha1 with no row gives -1.
        assertEquals(-1, service.getBinaryLengthBySha1(hex(5, 40)));
    }

    @Test
    void sha1sMissingSha2CountAndPages() {
        for (int i = 1; i <= 5; i++) {
            // An empty sha2 counts as missing, the same as null, so only i == 3 has one: 4
            // missing.
            service.insertRecordInDb(hex(i, 40), i == 3 ? hex(i, 64) : "", null, i);
        }
        assertEquals(4, service.getSha1ForMissingSha2Count());
        // Pages are offset and limit over the missing ones in sha1 order, so hex(3, 40) is skipped
        // between pages.
        assertEquals(List.of(hex(1, 40), hex(2, 40)), service.getSha1ForMissingSha2(0, 2));
        assertEquals(List.of(hex(4, 40), hex(5, 40)), service.getSha1ForMissingSha2(2, 2));
        assertTrue(service.setSha2Checksum(hex(1, 40), hex(1, 64)));
        // An empty sha2 is not stored and gives false; the count drops only for hex(1, 40).
        assertFalse(service.setSha2Checksum(hex(2, 40), ""));
        assertEquals(3, service.getSha1ForMissingSha2Count());
    }

    @Test
    void concurrentInsertOfSameBinaryAsksForRetry() {
        // Another node inserts the binary between this node's lookup and its insert (the 2nd connection)
        String sha1 = hex(1, 40);
        AtomicInteger connections = new AtomicInteger();
        JdbcHelper otherNode = new JdbcHelper(dataSource);
        DataSource racing = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConnection") && connections.incrementAndGet() == 2) {
                        // otherNode uses the bare data source, so this insert neither goes through
                        // the proxy nor bumps the counter.
                        otherNode.executeUpdate("INSERT INTO binaries (sha1, bin_length) VALUES (?, ?)", sha1, 1);
                    }
                    try {
                        // Unwrap the reflective wrapper so the service sees the real SQLException.
                        return method.invoke(dataSource, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        BinariesDbServiceImpl racingService = service(new JdbcHelper(racing), false);
        BinaryStoreInsertRetryException e = assertThrows(BinaryStoreInsertRetryException.class,
                () -> racingService.insertRecordInDb(sha1, null, null, 1));
        // The retry exception carries the element for the sha1 the other node inserted.
        assertEquals(sha1, e.getBinaryElement().getSha1());
    }
}
