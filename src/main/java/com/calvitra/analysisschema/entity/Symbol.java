/*
 * Holds one symbol as an id and a value: in XML the id is the symbolId attribute and the value is
 * the element's text content, while JSON writes both as properties. Lombok adds the accessors and
 * a no-argument constructor, and toString, equals and hashCode are hand-written.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents an individual symbol
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Symbol {

    public Symbol(String symbolId, String value) {
        this.symbolId = symbolId;
        this.value = value;
    }

    @XmlAttribute(name = "symbolId")
    @JsonProperty("symbolId")
    private String symbolId;

    @XmlValue
    @JsonProperty("value")
    private String value;

    @Override
    public String toString() {
        return "Symbol{" +
                "symbolId='" + symbolId + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Symbol symbol = (Symbol) o;
        // Both fields go through Objects.equals, so null ids or values match only other nulls.
        return Objects.equals(symbolId, symbol.symbolId) && Objects.equals(value, symbol.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbolId, value);
    }
}
