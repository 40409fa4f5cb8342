package org.jalrenor.storage.binstore.ifc;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The content of a binary with the context of its request (e.g. the repository key and the client headers).
 */
public class BinaryStream extends FilterInputStream {

    @Getter
    private final Map<String, String> context;

    public BinaryStream(InputStream in, Map<String, String> context) {
        super(in);
        this.context = Collections.unmodifiableMap(new HashMap<>(context));
    }
}
