package org.jalrenor.storage.binstore.ifc;

/**
 * Told when the provider chain of a tenant is up (every provider initialized) and when it is torn down.
 */
public interface ContextListener {

    void contextCreated(BinaryStoreContext context);

    void contextDestroyed();
}
