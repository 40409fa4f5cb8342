package org.jalrenor.storage.binstore.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.junit.jupiter.api.Test;

class TmpFileHelperTest {

    @Test
    void suffixIsFileNameSafe() {
        assertEquals("_4bf92f35_libs-release_local", TmpFileHelper.buildSuffix("4bf92f35", "libs-release/local"));
        assertEquals("_______etc", TmpFileHelper.buildSuffix(" ", "../../etc"));
        assertEquals("", TmpFileHelper.buildSuffix(null, null));
        assertEquals(65, TmpFileHelper.buildSuffix("x".repeat(100), null).length());
    }

    @Test
    void contentLengthFromHeaders() {
        assertEquals(12, BinaryServiceUtils.resolveContentLength(Map.of("X-Actual-Length", "12", "X-Storage-Content-Length", "40")));
        assertEquals(40, BinaryServiceUtils.resolveContentLength(Map.of("X-Actual-Length", "twelve", "X-Storage-Content-Length", "40")));
        assertEquals(-1, BinaryServiceUtils.resolveContentLength(Map.of("X-Storage-Content-Length", "-5")));
        assertEquals(-1, BinaryServiceUtils.resolveContentLength(null));
    }
}
