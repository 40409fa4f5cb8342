package org.jalrenor.storage.binstore.ifc.model;

import java.util.LinkedHashMap;

/**
 * The answer of each provider of the chain, by provider id.
 */
public class BinaryProvidersResponseMap extends LinkedHashMap<String, Boolean> {
}
