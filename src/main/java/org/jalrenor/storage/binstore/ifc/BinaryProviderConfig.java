package org.jalrenor.storage.binstore.ifc;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The default values the host gives the binary store config: the base data directory (relative provider
 * directories such as {@code fileStoreDir} resolve against it) and default param values by param name, read by the
 * providers when their config lacks a param, and rendered into {@code ${name}} placeholders of param values by the
 * config builder ({@code ${baseDataDir}} is the base data directory).
 */
@Getter
@ToString
public class BinaryProviderConfig {

    public static final String BASE_DATA_DIR = "baseDataDir";

    @Nonnull
    private final File baseDataDir;

    @Nonnull
    private final Map<String, String> defaultParams;

    public BinaryProviderConfig(@Nonnull File baseDataDir, @Nonnull Map<String, String> defaultParams) {
        this.baseDataDir = baseDataDir;
        this.defaultParams = Map.copyOf(defaultParams);
    }

    public BinaryProviderConfig(@Nonnull File baseDataDir) {
        this(baseDataDir, Map.of());
    }

    /**
     * @return the default value of the param, {@code baseDataDir} included, or null when there is none
     */
    @Nullable
    public String getDefaultParam(@Nonnull String name) {
        return BASE_DATA_DIR.equals(name) ? baseDataDir.getAbsolutePath() : defaultParams.get(name);
    }
}
