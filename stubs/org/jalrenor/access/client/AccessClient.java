// Stand-in for the maker's Access client library (org.jalrenor.access.client), written for this project.
// Only the type is used here; no members are called.
package org.jalrenor.access.client;

public interface AccessClient {
}
