/*
 * Declares checksum lookups and a way to reach the next BinaryProviderBase.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.util.Set;

public interface BinaryProviderContext {

    Set<String> isInStore(Set<String> checksums);

    boolean isActivelyUsed(String checksum);

    BinaryProviderBase next();

}
