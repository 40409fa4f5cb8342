package org.jalrenor.storage.authentication;

import jakarta.annotation.Nullable;

/**
 * Gives the authentication token of the current caller, as the host application knows it.
 */
public interface AuthenticationTokenProvider {

    /**
     * @return the caller's token, or null when the caller is not authenticated
     */
    @Nullable
    String getToken();
}
