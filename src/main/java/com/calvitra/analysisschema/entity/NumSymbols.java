/*
 * Collects Symbol entries in one list that maps to repeated symbol elements under a NumSymbols XML
 * root and to a JSON array named symbol. The hand-written toString, equals and hashCode take the
 * place of the ones Lombok's Data would generate, while Lombok still supplies the accessors.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * This class represents a wrapper for a list of symbol objects
 * It is used to encapsulate a collection of Symbol instances in XML or JSON format
 * and provides methods to add symbols and override toString, equals, and hashCode methods
 */
@Data
@XmlRootElement(name = "NumSymbols")
@XmlAccessorType(XmlAccessType.FIELD)
public class NumSymbols {

    @JsonProperty("symbol")
    @XmlElement(name = "symbol")
    private List<Symbol> symbols;

    /**
     * @param symbol gets added to the symbols list. If the symbols list is null, it gets initialized as a new ArrayList.
     */
    public void addSymbol(Symbol symbol) {
        // Creates the list lazily, so a fresh instance holds null until the first symbol is added.
        if (symbols == null) {
            symbols = new ArrayList<>();
        }
        symbols.add(symbol);
    }

    @Override
    public String toString() {
        return "NumSymbols{" +
                "symbol=" + symbols +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        NumSymbols that = (NumSymbols) o;
        // A null list does not equal an empty list, so a new instance differs from one whose list
        // was set to an empty list.
        return Objects.equals(symbols, that.symbols);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(symbols);
    }
}
