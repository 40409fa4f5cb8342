package org.jalrenor.storage.binstore.config.model;

import jakarta.annotation.Nonnull;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A binarystore XML: {@code <config version="..">} with its chain(s) and the top-level {@code <provider>} elements
 * that set params of the chain's providers by id. A user config has one chain; the default config holds the chain
 * templates.
 */
@Getter
@ToString
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"chains", "providers"})
public class Config {

    @XmlAttribute
    private String version;

    @XmlElement(name = "chain")
    private final List<ChainMetaData> chains = new ArrayList<>();

    @XmlElement(name = "provider")
    private final List<ProviderMetaData> providers = new ArrayList<>();

    /**
     * @return every provider of the config: those of its chains (nested ones included) and the top-level ones
     */
    @Nonnull
    public List<ProviderMetaData> getAllProviderMetaDataList() {
        List<ProviderMetaData> all = new ArrayList<>();
        chains.forEach(chain -> all.addAll(chain.getProviderMetaDataList()));
        for (ProviderMetaData provider : providers) {
            for (ProviderMetaData current = provider; current != null; current = current.getNext()) {
                all.add(current);
            }
        }
        return all;
    }
}
