package org.jalrenor.storage.binstore.config.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A {@code <chain>} element: named by a template ({@code <chain template="cache-fs"/>}) and/or spelled out as
 * nested providers, the first provider wrapping the next.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class ChainMetaData {

    @Nullable
    @XmlAttribute
    private String template;

    @Nullable
    @XmlElement(name = "provider")
    private ProviderMetaData firstProvider;

    /**
     * @return the providers of the chain in order, from the first to the last
     */
    @Nonnull
    public List<ProviderMetaData> getProviderMetaDataList() {
        List<ProviderMetaData> providers = new ArrayList<>();
        for (ProviderMetaData provider = firstProvider; provider != null; provider = provider.getNext()) {
            providers.add(provider);
        }
        return providers;
    }
}
