package org.jalrenor.storage.binstore.ifc.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import java.util.Map;

/**
 * A request for the content of a binary, by its sha1, with the client's headers.
 */
@Getter
@ToString
@AllArgsConstructor
public class BinaryElementRequest {

    private final String sha1;
    private final Map<String, String> headers;
}
