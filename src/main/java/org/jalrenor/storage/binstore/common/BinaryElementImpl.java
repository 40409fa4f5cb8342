/*
 * Immutable, serializable value holding a binary's three checksums and its length, equal to
 * another only when all four fields match.
 */
package org.jalrenor.storage.binstore.common;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

import java.io.Serializable;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class BinaryElementImpl implements BinaryElement, Serializable {

    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
}
