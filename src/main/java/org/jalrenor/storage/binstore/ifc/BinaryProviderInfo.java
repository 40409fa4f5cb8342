package org.jalrenor.storage.binstore.ifc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * What a provider shows of itself: "type", "id" and its displayable params.
 */
@Getter
@ToString
public class BinaryProviderInfo {

    private final Map<String, String> properties;

    public BinaryProviderInfo(Map<String, String> properties) {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }
}
