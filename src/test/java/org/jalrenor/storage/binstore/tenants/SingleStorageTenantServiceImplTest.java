package org.jalrenor.storage.binstore.tenants;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SingleStorageTenantServiceImplTest {

    private final SingleStorageTenantServiceImpl tenants = new SingleStorageTenantServiceImpl();

    /**
     * A recorded error asks for optimization. getErrors hands each error out only once, so the
     * second call is empty.
     */
    @Test
    void errorsAskForOptimizationAndAreHandedOutOnce() {
        assertFalse(tenants.isNeedOptimization());
        tenants.notifyError("s3-1", "s3", new IOException("bucket gone"));
        // With a null cause, the entry is only the id and type line, without an exception line.
        tenants.notifyError("fs-1", "file-system", null);

        assertTrue(tenants.isNeedOptimization());
        List<String> errors = tenants.getErrors();
        assertTrue(errors.get(0).startsWith("id: s3-1 type: s3\njava.io.IOException: bucket gone"));
        assertEquals("id: fs-1 type: file-system", errors.get(1));
        assertEquals(List.of(), tenants.getErrors());
    }
}
