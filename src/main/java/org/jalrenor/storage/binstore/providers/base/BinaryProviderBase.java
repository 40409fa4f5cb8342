package org.jalrenor.storage.binstore.providers.base;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * Base of the providers of a chain. The manager creates a provider with its no-arg constructor, gives it its config,
 * the callback, its metric registry and its next provider with {@link #setUp}, then calls {@link #initialize()} once
 * the whole chain is linked (the last provider first). By default a provider has nothing of its own: it hands every
 * call to the next provider.
 */
public abstract class BinaryProviderBase implements BinaryProvider, BinaryProviderContext {

    /**
     * Optional param: how many leading chars of its sha1 name the folder of a binary.
     */
    public static final String FOLDER_PREFIX_LENGTH_PARAM = "folderPrefixLength";
    private static final String RANGE_HEADER = "Range";
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+-\\d*|-\\d+)$");
    // Params not shown in the provider info
    private static final Pattern SECRET_PARAM = Pattern.compile("(?i).*(identity|credential|key|token|password|secret|account).*");

    private ProviderMetaData providerMetaData;
    @Getter
    private BinaryProviderCallback callback;
    @Nullable
    private BinaryProviderBase next;
    @Getter
    protected StorageMetricRegistry storageMetricRegistry;

    /**
     * Called by the manager once, before {@link #initialize()}.
     */
    public void setUp(@Nonnull ProviderMetaData providerMetaData, @Nonnull BinaryProviderCallback callback,
            @Nonnull StorageMetricRegistry storageMetricRegistry, @Nullable BinaryProviderBase next) {
        if (this.providerMetaData != null) {
            throw new IllegalStateException("Provider " + getId() + " is already set up");
        }
        this.providerMetaData = providerMetaData;
        this.callback = callback;
        this.storageMetricRegistry = storageMetricRegistry;
        this.next = next;
    }

    /**
     * Called once the whole chain is linked, after the providers down the chain are initialized.
     */
    public void initialize() {
    }

    @Override
    public String getId() {
        return providerMetaData.getId();
    }

    /**
     * @return the native name of the provider type
     */
    public String getType() {
        BinaryProviderClassInfo info = getClass().getAnnotation(BinaryProviderClassInfo.class);
        return info != null ? info.nativeName() : providerMetaData.getType();
    }

    @Override
    @Nullable
    public BinaryProviderBase next() {
        return next;
    }

    /**
     * @return the provider's param, else the default value of the binary provider config, else null
     */
    @Nullable
    public String getParam(@Nonnull String name) {
        String value = providerMetaData.getParamValue(name);
        return value != null ? value : callback.getBinaryProviderConfig().getDefaultParam(name);
    }

    /**
     * @return whether the provider's config has the param (defaults of the binary provider config left out)
     */
    public boolean hasOwnParam(@Nonnull String name) {
        return providerMetaData.getParamValue(name) != null;
    }

    /**
     * @return the param as a boolean, false when absent
     */
    public boolean getBooleanParam(@Nonnull String name) {
        return getBooleanParam(name, false);
    }

    public boolean getBooleanParam(@Nonnull String name, boolean defaultValue) {
        String value = getParam(name);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @throws IllegalArgumentException if the param is not a number
     */
    public long getLongParam(@Nonnull String name, long defaultValue) {
        String value = getParam(name);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Param '" + name + "' of provider " + getId() + " is not a number: " + value, e);
        }
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        if (next == null) {
            throw new BinaryNotFoundException("Binary " + request.getSha1() + " not found by provider " + getId());
        }
        return next.getStream(request);
    }

    @Override
    public boolean exists(String sha1) {
        return next != null && next.exists(sha1);
    }

    @Override
    public boolean delete(String sha1) {
        return next == null || next.delete(sha1);
    }

    @Override
    @Nullable
    public StorageInfo getStorageInfo() {
        return next != null ? next.getStorageInfo() : null;
    }

    @Override
    @Nonnull
    public BinaryTreeElement<BinaryProviderInfo> getBinaryProvidersInfo() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("type", getType());
        properties.put("id", getId());
        providerMetaData.getParams().stream()
                .filter(param -> !SECRET_PARAM.matcher(param.getName()).matches())
                .forEach(param -> properties.putIfAbsent(param.getName(), param.getValue()));
        addDisplayableProperties(properties);
        BinaryTreeElement<BinaryProviderInfo> element = new BinaryTreeElement<>(new BinaryProviderInfo(properties));
        if (next != null) {
            element.setNextBinaryTreeElement(next.getBinaryProvidersInfo());
        }
        return element;
    }

    /**
     * Adds what the provider resolved from its params (e.g. its directory) to its info.
     */
    protected void addDisplayableProperties(Map<String, String> properties) {
    }

    /**
     * Hands this provider and every provider down the chain to the collector.
     */
    public void collect(@Nonnull BinaryProviderCollector collector) {
        collector.collect(this);
        if (next != null) {
            next.collect(collector);
        }
    }

    /**
     * @return what the visitor returns for this provider and every provider down the chain, in chain order
     */
    public <T> List<T> visit(@Nonnull BinaryProviderVisitor<T> visitor) {
        List<T> results = new ArrayList<>();
        collect(provider -> results.add(visitor.visit(provider)));
        return results;
    }

    /**
     * @return the length of the folder names of the binaries, when the provider has the {@value #FOLDER_PREFIX_LENGTH_PARAM} param
     */
    public Optional<Integer> getFolderPrefixLength() {
        if (!hasOwnParam(FOLDER_PREFIX_LENGTH_PARAM)) {
            return Optional.empty();
        }
        return Optional.of((int) getLongParam(FOLDER_PREFIX_LENGTH_PARAM, 0));
    }

    /**
     * @return whether the request has a Range header this provider can parse: "bytes=start-", "bytes=start-end" or "bytes=-suffix"
     */
    public boolean isValidRangeRequest(@Nonnull BinaryElementRequest request) {
        Map<String, String> headers = request.getHeaders();
        if (headers == null) {
            return false;
        }
        return headers.entrySet().stream()
                .filter(header -> RANGE_HEADER.equalsIgnoreCase(header.getKey()) && header.getValue() != null)
                .anyMatch(header -> RANGE.matcher(header.getValue().trim()).matches());
    }

    /**
     * @return the checksums this provider or one down the chain has
     */
    @Override
    public Set<String> isInStore(Set<String> checksums) {
        return checksums.stream().filter(this::exists).collect(Collectors.toSet());
    }

    /**
     * @return whether this provider or one down the chain is busy with the binary (e.g. fetching it)
     */
    @Override
    public boolean isActivelyUsed(String checksum) {
        return next != null && next.isActivelyUsed(checksum);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (providerMetaData != null ? getId() : "not set up") + "]";
    }
}
