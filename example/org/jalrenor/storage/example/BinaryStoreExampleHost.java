package org.jalrenor.storage.example;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;
import lombok.extern.slf4j.Slf4j;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.beans.BinariesStoreBeansConfig;
import org.jalrenor.storage.binstore.InternalBinaryService;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigBuilder;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;

import javax.sql.DataSource;

/**
 * Plays the host application of the binary store: an embedded Derby database in the data folder, created from the
 * shipped schema, the host's {@link BinaryStoreConfigService} and {@link AuthenticationTokenProvider}, and a Spring
 * context that loads {@link BinariesStoreBeansConfig}. A {@code binarystore.xml} in the data folder, when present, is
 * the provider config it hands over.
 */
@Slf4j
public final class BinaryStoreExampleHost {

    private static final String SCHEMA = "/sql/derby.sql";

    private BinaryStoreExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the data folder is target/example-data, relative to the working
        // directory.
        File dataDir = new File(args.length > 0 ? args[0] : "target/example-data");
        try (AnnotationConfigApplicationContext context = start(dataDir)) {
            InternalBinaryService binaryService = context.getBean(InternalBinaryService.class);
            byte[] content = "Hello from the binary store example".getBytes(StandardCharsets.UTF_8);
            // The record is keyed by the hex SHA-1 of the content, which is 40 lowercase
            // characters.
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
            File stored = new File(dataDir, "example-binary");
            Files.write(stored.toPath(), content);
            System.out.println("Recorded binary: " + binaryService.insertRecordInDb(sha1, null, stored.getAbsolutePath(), 0));
            System.out.println("Storage summary: " + binaryService.getStorageInfoSummary());
            System.out.println("Binaries count: " + binaryService.findAllBinaries().size());
        }
    }

    /**
     * Opens (creating it if needed) the database in the data folder and starts the Spring context of the binary store.
     */
    public static AnnotationConfigApplicationContext start(File dataDir) throws SQLException {
        // An existing folder is accepted as it is. mkdirs returns false when nothing was created,
        // so it is asked only when the folder is missing.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IllegalStateException("Could not create the data folder " + dataDir);
        }
        // putIfAbsent keeps a Derby log file the caller already set. This must run before the
        // first connection boots Derby.
        System.getProperties().putIfAbsent("derby.stream.error.file", new File(dataDir, "derby.log").getPath());
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName(new File(dataDir, "db").getAbsolutePath());
        // With "create", the first connection creates the database when it is absent and opens it
        // otherwise.
        dataSource.setCreateDatabase("create");
        createSchemaIfMissing(dataSource);
        return start(new ExampleConfigService(dataDir, new JdbcHelper(dataSource)));
    }

    /**
     * Starts the Spring context of the binary store on the host's settings.
     */
    public static AnnotationConfigApplicationContext start(BinaryStoreConfigService configService) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Both host beans are registered before refresh, so the beans of BinariesStoreBeansConfig
        // can inject them.
        context.registerBean(BinaryStoreConfigService.class, () -> configService);
        // The outer lambda supplies the bean. The inner one is the provider, and it always returns
        // the same token.
        context.registerBean(AuthenticationTokenProvider.class, () -> () -> "example-host");
        context.register(BinariesStoreBeansConfig.class);
        context.refresh();
        return context;
    }

    /**
     * Creates the binary store's tables from the shipped schema, unless the database has them.
     */
    public static void createSchemaIfMissing(DataSource dataSource) throws SQLException {
        try (Connection con = dataSource.getConnection();
             Statement stmt = con.createStatement()) {
            // Derby keeps unquoted names in upper case. The BINARIES table alone stands for the
            // whole schema, so a schema that was only partly created is left as it is.
            if (con.getMetaData().getTables(null, null, "BINARIES", null).next()) {
                return;
            }
            // Statements are split on every ";", so the schema must have none inside a statement
            // or a literal. The blank piece after the last ";" is skipped. A failing statement
            // leaves the earlier ones in place.
            for (String sql : readSchema().split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
        }
    }

    private static String readSchema() {
        // The schema must be on the classpath at this path.
        try (InputStream in = BinaryStoreExampleHost.class.getResourceAsStream(SCHEMA)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The host's settings: the defaults of the binary store, Derby, a master key kept in the data folder.
     */
    private record ExampleConfigService(File dataDir, JdbcHelper jdbcHelper) implements BinaryStoreConfigService {

        @Override
        public int getIntlValue(BinaryStoreConstValues key) {
            // Every setting is the default of its key, parsed at each call. A default that is not
            // a number throws NumberFormatException.
            return Integer.parseInt(key.getDefaultValue());
        }

        @Override
        public long getLongValue(BinaryStoreConstValues key) {
            return Long.parseLong(key.getDefaultValue());
        }

        @Override
        public boolean getBoolValue(BinaryStoreConstValues key) {
            return Boolean.parseBoolean(key.getDefaultValue());
        }

        @Override
        public DbType getDbType() {
            return DbType.DERBY;
        }

        @Override
        public JdbcHelper getJdbcHelper() {
            return jdbcHelper;
        }

        @Override
        public Tracer getTracer() {
            return GlobalTracer.get();
        }

        @Override
        public JFrogMasterKeyEncrypter getJfrogMasterKey() {
            // The key is created once, as 32 random bytes written as 64 hex characters. Later
            // calls and runs read the same file. trim drops a trailing newline if the file was
            // edited.
            File keyFile = new File(dataDir, "master.key");
            try {
                if (!keyFile.exists()) {
                    byte[] key = new byte[32];
                    new SecureRandom().nextBytes(key);
                    Files.writeString(keyFile.toPath(), HexFormat.of().formatHex(key));
                }
                return new JFrogMasterKeyEncrypter(Files.readString(keyFile.toPath()).trim());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public File getDataDir() {
            return dataDir;
        }

        @Override
        public Config getBinaryStoreConfig() {
            File configFile = new File(dataDir, "binarystore.xml");
            if (!configFile.exists()) {
                // Null means the host hands over no provider config.
                return null;
            }
            try {
                return BinaryProviderConfigBuilder.loadConfig(new FileInputStream(configFile));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String getServerId() {
            return "example-host";
        }
    }
}
