package org.jalrenor.storage.binstore.visitors;

import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.utils.BinaryProvidersWhitelistUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a provider whose type is not fully displayable by its essential properties (id and type); answers null for
 * a fully displayable one, whose properties can be shown as they are.
 */
public class EssentialBinaryTreeElementHandler implements BinaryTreeElementHandler<BinaryProviderInfo, Map<String, String>> {

    @Override
    public Map<String, String> visit(BinaryTreeElement<BinaryProviderInfo> binaryTreeElement) {
        Map<String, String> properties = binaryTreeElement.getData().getProperties();
        if (BinaryProvidersWhitelistUtils.isFullDisplayable(properties.get("type"))) {
            return null;
        }
        Map<String, String> essential = new LinkedHashMap<>();
        BinaryProvidersWhitelistUtils.ESSENTIAL_PROPERTIES.forEach(name -> essential.put(name, properties.get(name)));
        return essential;
    }
}
