package org.jalrenor.storage.config;

import io.opentracing.Tracer;
import jakarta.annotation.Nullable;
import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.config.model.Config;

import java.io.File;

/**
 * What the host application hands the binary store: its settings, its database, its master key and tracer.
 */
public interface BinaryStoreConfigService {

    int getIntlValue(BinaryStoreConstValues key);

    long getLongValue(BinaryStoreConstValues key);

    boolean getBoolValue(BinaryStoreConstValues key);

    DbType getDbType();

    JdbcHelper getJdbcHelper();

    Tracer getTracer();

    JFrogMasterKeyEncrypter getJfrogMasterKey();

    /**
     * @return the folder the providers' relative directories are resolved against
     */
    File getDataDir();

    /**
     * @return the user's binary store config, or null to use the default chain
     */
    @Nullable
    Config getBinaryStoreConfig();

    /**
     * @return the id of this node, to which remote binary tasks are allocated
     */
    String getServerId();
}
