package org.jalrenor.storage.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A task a federated member sends about a binary (e.g. to fetch or delete it).
 */
@Getter
@ToString
@AllArgsConstructor
public class FederationTaskModel {

    private final String sha1;
    private final String action;
}
