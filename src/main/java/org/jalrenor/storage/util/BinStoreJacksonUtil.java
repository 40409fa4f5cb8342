/*
 * Holds one Jackson ObjectMapper, built once at class load, that leaves out null fields when
 * writing JSON and skips unknown properties when reading.
 */
package org.jalrenor.storage.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BinStoreJacksonUtil {
    private static final ObjectMapper MAPPER;

    static {
        // The anonymous subclass's initializer block applies both settings before the mapper is
        // published.
        MAPPER = new ObjectMapper() {
            {
                setSerializationInclusion(JsonInclude.Include.NON_NULL);
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            }
        };
    }

    /**
     * Every call returns the same instance, so any configuration change affects all callers.
     */
    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }
}
