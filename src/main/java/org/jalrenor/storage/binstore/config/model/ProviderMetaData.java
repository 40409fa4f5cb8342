package org.jalrenor.storage.binstore.config.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.w3c.dom.Element;

/**
 * A {@code <provider id=".." type="..">} element: its params are its child elements, and it may wrap
 * the next provider of the chain ({@code <provider>} nested in it).
 */
@Getter
@ToString
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"paramElements", "next"})
public class ProviderMetaData {

    @XmlAttribute
    private String id;

    /**
     * The provider type ({@code @BinaryProviderClassInfo} native name); null on a provider that only overrides params by id.
     */
    @XmlAttribute
    private String type;

    /**
     * The next provider in the chain, or null for the last one.
     */
    @Setter
    @Nullable
    @XmlElement(name = "provider")
    private ProviderMetaData next;

    @XmlTransient
    private final List<Param> params = new ArrayList<>();

    /**
     * The param child elements as JAXB reads and writes them; kept in step with {@link #params}.
     */
    @ToString.Exclude
    @Getter(AccessLevel.NONE)
    @XmlAnyElement
    private List<Object> paramElements = new ArrayList<>();

    public ProviderMetaData(@Nonnull String id, @Nullable String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * @return the param with this name, or null
     */
    @Nullable
    public Param getParam(@Nonnull String name) {
        return params.stream().filter(param -> name.equals(param.getName())).findFirst().orElse(null);
    }

    /**
     * @return the value of the param with this name, or null when the provider has no such param
     */
    @Nullable
    public String getParamValue(@Nonnull String name) {
        Param param = getParam(name);
        return param == null ? null : param.getValue();
    }

    @SuppressWarnings("unused") // JAXB callback
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        params.clear();
        for (Object element : paramElements) {
            if (element instanceof Element domElement) {
                params.add(new Param(domElement.getLocalName(), domElement.getTextContent().trim()));
            }
        }
    }

    @SuppressWarnings("unused") // JAXB callback
    private void beforeMarshal(Marshaller marshaller) {
        paramElements = new ArrayList<>();
        for (Param param : params) {
            paramElements.add(new JAXBElement<>(new QName(param.getName()), String.class, param.getValue()));
        }
    }
}
