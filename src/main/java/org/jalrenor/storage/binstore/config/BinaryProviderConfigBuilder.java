package org.jalrenor.storage.binstore.config;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;

/**
 * Reads binarystore XML configs and resolves the user's chain over the chain templates of the default configs.
 */
@Slf4j
public final class BinaryProviderConfigBuilder {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final JAXBContext JAXB_CONTEXT = createContext();

    private BinaryProviderConfigBuilder() {
    }

    /**
     * Reads a binarystore XML and closes the stream.
     *
     * @param inputStream the XML
     * @return the config
     * @throws IOException if the stream cannot be read or is not a binarystore config
     */
    @Nonnull
    public static Config loadConfig(@Nonnull InputStream inputStream) throws IOException {
        try (inputStream) {
            return (Config) JAXB_CONTEXT.createUnmarshaller().unmarshal(inputStream);
        } catch (JAXBException e) {
            throw new IOException("Failed to read binary store config: " + e.getMessage(), e);
        }
    }

    /**
     * Resolves the chain of the user config. A chain named by template is the template's chain (from the default
     * configs); a chain spelled out as nested providers is taken as is. Each provider's params are, from lowest to
     * highest precedence: the default configs' params for its id (template providers and top-level providers), its
     * own params in the chain, the user config's top-level provider with its id, the properties config's provider
     * with its id. {@code ${name}} placeholders in values are rendered from the default values.
     *
     * @param defaultConfigs       the default configs holding the chain templates
     * @param userConfig           the user config, with one chain
     * @param defaultValues        default values for params, rendered into placeholders
     * @param configFromProperties optional config whose providers' params override the others by provider id
     * @param shouldAddFederation  ignored: this binary store has no federation provider, the chain stays unchanged
     * @return the resolved chain, a new object independent of the given configs
     * @throws IllegalArgumentException if the user config has not one chain, or names an unknown template
     */
    @Nonnull
    public static ChainMetaData buildByUserConfig(@Nonnull List<Config> defaultConfigs, @Nonnull Config userConfig,
            @Nonnull BinaryProviderConfig defaultValues, @Nonnull Optional<Config> configFromProperties,
            boolean shouldAddFederation) {
        if (userConfig.getChains().size() != 1) {
            throw new IllegalArgumentException("A binary store config must have exactly one <chain>, found "
                    + userConfig.getChains().size());
        }
        ChainMetaData userChain = userConfig.getChains().get(0);
        Map<String, ChainMetaData> templates = new TreeMap<>();
        Map<String, ProviderMetaData> defaultProviders = new HashMap<>();
        for (Config defaultConfig : defaultConfigs) {
            defaultConfig.getChains().stream()
                    .filter(chain -> chain.getTemplate() != null)
                    .forEach(chain -> templates.putIfAbsent(chain.getTemplate(), chain));
            defaultConfig.getAllProviderMetaDataList().forEach(provider -> merge(defaultProviders, provider));
        }

        ChainMetaData chain;
        if (userChain.getFirstProvider() != null) {
            chain = userChain;
        } else if (userChain.getTemplate() == null) {
            throw new IllegalArgumentException("The binary store <chain> names no template and spells no provider");
        } else {
            chain = templates.get(userChain.getTemplate());
            if (chain == null) {
                throw new IllegalArgumentException("Unknown binary store chain template '" + userChain.getTemplate()
                        + "', known templates: " + templates.keySet());
            }
        }

        List<List<ProviderMetaData>> overrides = new ArrayList<>();
        overrides.add(userConfig.getProviders());
        configFromProperties.ifPresent(config -> overrides.add(config.getAllProviderMetaDataList()));
        ProviderMetaData first = null;
        ProviderMetaData previous = null;
        for (ProviderMetaData provider : chain.getProviderMetaDataList()) {
            ProviderMetaData resolved = resolve(provider, defaultProviders.get(provider.getId()), overrides, defaultValues);
            if (previous == null) {
                first = resolved;
            } else {
                previous.setNext(resolved);
            }
            previous = resolved;
        }
        if (shouldAddFederation) {
            log.debug("No federation provider in this binary store: chain '{}' stays unchanged", userChain.getTemplate());
        }
        return new ChainMetaData(userChain.getTemplate(), first);
    }

    private static ProviderMetaData resolve(ProviderMetaData provider, @Nullable ProviderMetaData defaults,
            List<List<ProviderMetaData>> overrides, BinaryProviderConfig defaultValues) {
        Map<String, String> params = new LinkedHashMap<>();
        String type = provider.getType();
        if (defaults != null) {
            defaults.getParams().forEach(param -> params.put(param.getName(), param.getValue()));
            type = type != null ? type : defaults.getType();
        }
        provider.getParams().forEach(param -> params.put(param.getName(), param.getValue()));
        for (List<ProviderMetaData> overrideList : overrides) {
            for (ProviderMetaData override : overrideList) {
                if (provider.getId() != null && provider.getId().equals(override.getId())) {
                    override.getParams().forEach(param -> params.put(param.getName(), param.getValue()));
                    type = type != null ? type : override.getType();
                }
            }
        }
        ProviderMetaData resolved = new ProviderMetaData(provider.getId(), type);
        params.forEach((name, value) -> resolved.getParams().add(new Param(name, render(value, defaultValues))));
        return resolved;
    }

    /**
     * Gathers the default params of a provider id: later values for the same param name win.
     */
    private static void merge(Map<String, ProviderMetaData> defaultProviders, ProviderMetaData provider) {
        if (provider.getId() == null) {
            return;
        }
        ProviderMetaData merged = defaultProviders.computeIfAbsent(provider.getId(),
                id -> new ProviderMetaData(id, provider.getType()));
        for (Param param : provider.getParams()) {
            Param existing = merged.getParam(param.getName());
            if (existing != null) {
                existing.setValue(param.getValue());
            } else {
                merged.getParams().add(new Param(param.getName(), param.getValue()));
            }
        }
    }

    @Nullable
    private static String render(@Nullable String value, BinaryProviderConfig defaultValues) {
        if (value == null || !value.contains("${")) {
            return value;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder rendered = new StringBuilder();
        while (matcher.find()) {
            String replacement = defaultValues.getDefaultParam(matcher.group(1));
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(rendered);
        return rendered.toString();
    }

    private static JAXBContext createContext() {
        try {
            return JAXBContext.newInstance(Config.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("Failed to create the JAXB context of the binary store config", e);
        }
    }
}
