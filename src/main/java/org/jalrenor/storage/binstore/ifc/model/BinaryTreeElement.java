package org.jalrenor.storage.binstore.ifc.model;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A node of the provider tree for display: its data, the providers under it and the next provider of the chain.
 */
@Getter
@ToString
public class BinaryTreeElement<T> {

    private final T data;
    private final List<BinaryTreeElement<T>> subBinaryTreeElements = new ArrayList<>();
    @Setter
    @Nullable
    private BinaryTreeElement<T> nextBinaryTreeElement;

    public BinaryTreeElement(T data) {
        this.data = data;
    }
}
