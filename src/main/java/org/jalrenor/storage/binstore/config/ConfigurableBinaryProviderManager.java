package org.jalrenor.storage.binstore.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jalrenor.common.ExceptionUtils;
import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;

/**
 * Static helpers that merge the user config over every default config found on the classpath.
 */
public class ConfigurableBinaryProviderManager {

    /**
     * Default binary provider config
     */
    public static final String DEFAULT_CONFIG_PATH = "META-INF/binarystore-default.xml";

    /**
     * Builds the chain meta data from the user config on top of the default configs found on the classpath.
     *
     * @param config                  the user config
     * @param defaultValues           default config for params, used for rendering config
     * @param metadataFromProperties  Optional metadata set via system properties
     * @param shouldAddFederation     Flag indicating to add a federated provider
     * @return the chain meta data
     * @throws IOException if failed
     */
    public static ChainMetaData buildByConfig(
            Config config, BinaryProviderConfig defaultValues, Optional<Config> metadataFromProperties,
            boolean shouldAddFederation
    ) throws IOException {
        List<InputStream> defaultConfigStream = getDefaultConfigStream();
        if (defaultConfigStream.isEmpty()) {
            throw new RuntimeException("Failed to load default binary provider config since no stream exists to open!");
        }
        // loadConfig runs inside a lambda, which cannot throw checked exceptions, hence the
        // wrapping.
        List<Config> defaultConfigs = defaultConfigStream.stream()
                .map(stream -> ExceptionUtils.wrapException(() -> BinaryProviderConfigBuilder.loadConfig(stream)))
                .collect(Collectors.toList());
        return BinaryProviderConfigBuilder.buildByUserConfig(defaultConfigs, config, defaultValues,
                metadataFromProperties, shouldAddFederation);
    }

    public static List<InputStream> getDefaultConfigStream() throws IOException {
        List<InputStream> defaultConfigs = new ArrayList<>();
        // getResources returns every copy of the resource visible to the context class loader, for
        // example one per jar. Several default configs can therefore load, in class loader order.
        Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(DEFAULT_CONFIG_PATH);
        while (resources.hasMoreElements()) {
            defaultConfigs.add(resources.nextElement().openStream());
        }
        // No defaults on the classpath is treated as an error, not as an empty list.
        if (defaultConfigs.isEmpty()) {
            throw new IOException("Could not find default storage configuration resources '" +
                    DEFAULT_CONFIG_PATH + "' in the classpath!");
        }
        // The caller receives open streams.
        return defaultConfigs;
    }

}
