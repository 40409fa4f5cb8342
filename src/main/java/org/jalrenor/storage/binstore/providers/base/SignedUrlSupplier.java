package org.jalrenor.storage.binstore.providers.base;

import jakarta.annotation.Nullable;

import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * Base support for cloud providers to provide a direct link for download redirection.
 *
 */
public interface SignedUrlSupplier {

    /**
     * Gets a direct link for the requested object's content from the cloud provider,
     * assuming that the underlying implementation can provide such a link.
     * @param binary Requested binary object
     * @return A direct link for the requested object's content if redirect allowed, otherwise null.
     */
    @Nullable
    SignedUrl getSignedUrl(BinaryElement binary);

    /**
     * Both redirect checks default to false, so an implementor must opt in. CloudBinaryProvider's
     * generated getter for remoteMemberRedirectAllowed supplies isRemoteMemberRedirectAllowed.
     */
    default boolean allowedRedirection() {
        return false;
    }

    default boolean isRemoteMemberRedirectAllowed() {
        return false;
    }

    /**
     * The provider ID; CloudBinaryProvider puts it in its redirect log messages.
     */
    String getId();

}
