package org.jalrenor.storage.binstore.ifc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A direct, time-limited link to the content of a binary in a cloud store.
 */
@Getter
@ToString
@AllArgsConstructor
public class SignedUrl {

    @ToString.Exclude // carries a signature
    private final String url;
    private final long expiresAtMillis;
}
