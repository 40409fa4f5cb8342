/*
 * Visitor that turns one tree element holding T data into a Y result.
 */
package org.jalrenor.storage.binstore.visitors;

import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;

public interface BinaryTreeElementHandler<T, Y> {
    Y visit(BinaryTreeElement<T> binaryTreeElement);
}
