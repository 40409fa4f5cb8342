package org.jalrenor.storage.binstore.ifc.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import java.util.Map;

/**
 * The provider chain for display: the displayable properties of each provider, from the first.
 */
@Getter
@ToString
@AllArgsConstructor
public class BinariesDirInfo {

    private final BinaryTreeElement<Map<String, String>> providers;
}
