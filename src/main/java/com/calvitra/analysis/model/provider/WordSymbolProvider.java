/*
 * Interns word symbols by value: asking for a value seen before returns the same WordSymbol
 * instance, while a new value gets a fresh id from this provider's own WordSymbolFactory. The list
 * keeps symbols in creation order, so their ids run 1, 2, 3 in list order.
 */
package com.calvitra.analysis.model.provider;

import com.calvitra.analysis.model.factory.WordSymbolFactory;
import com.calvitra.common.WordSymbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Service for managing a collection of {@link WordSymbol}s. This class handles the creation and retrieval of
 * {@link WordSymbol}s, ensuring that unique instances are maintained based on their value.
 */
public class WordSymbolProvider {

    private WordSymbolFactory factory = new WordSymbolFactory();
    /**
     * Holds each distinct value once; lookups scan it linearly, so each call costs time
     * proportional to the number of symbols stored.
     */
    private List<WordSymbol> symbols = new ArrayList<>();

    /**
     * Retrieves a {@link WordSymbol} with the specified value. If a {@link WordSymbol} with the same value
     * already exists, it returns the existing instance; otherwise, it creates a new one using the factory.
     *
     * @param value the string value of the {@link WordSymbol} to be retrieved or created
     * @return the {@link WordSymbol} associated with the given value
     */
    public WordSymbol getWordSymbol(String value) {
        // value.equals is called on each stored symbol, so a null value throws
        // NullPointerException once the list has any entries; on an empty list a null value is
        // stored as a new symbol instead.
        final Optional<WordSymbol> foundWordSymbol =
                symbols.stream().filter(symbol -> value.equals(symbol.getValue())).findFirst();

        if (foundWordSymbol.isPresent()) {
            return foundWordSymbol.get();
        }

        final var newWordSymbol = factory.newInstance(value);
        symbols.add(newWordSymbol);

        return newWordSymbol;
    }

    public List<WordSymbol> getWordSymbols(){
        // Returns the live list, so any change the caller makes alters what later lookups find.
        return symbols;
    }

}
