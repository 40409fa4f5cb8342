/*
 * Visits a provider tree element only when its "type" property passes the full-display whitelist,
 * and returns null otherwise. It reuses the parent handler's map and falls back to the element's
 * raw properties when the parent returns null.
 */
package org.jalrenor.storage.binstore.visitors;

import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.utils.BinaryProvidersWhitelistUtils;

public class FullBinaryTreeElementHandler extends EssentialBinaryTreeElementHandler {

    public static boolean isDisplayable(BinaryProviderInfo data) {
        String type = data.getProperties().get("type");
        return BinaryProvidersWhitelistUtils.isFullDisplayable(type);
    }

    @Override
    public Map<String, String> visit(BinaryTreeElement<BinaryProviderInfo> binaryTreeElement) {
        if (!isDisplayable(binaryTreeElement.getData())) {
            return null;
        }

        Map<String, String> elementData = super.visit(binaryTreeElement);
        // This fallback exposes the complete property map when the essential handler yields
        // nothing.
        if (elementData == null) {
            elementData = binaryTreeElement.getData().getProperties();
        }
        return elementData;
    }

}
