package com.calvitra.dictionary.dto;

import com.calvitra.enums.DictionaryTermType;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dictionary term as matched in documents: its id, the name searched for, how it is matched
 * (type and case), its description, the categories (dictionary groups) it belongs to with their
 * colour, and how many hits one match counts as. Terms are equal when their id and name are.
 */
@Getter
@Setter
@NoArgsConstructor
public class DictionaryTerm {

    private UUID id;
    private String name;
    public String description;
    public Set<String> categories = new LinkedHashSet<>();
    private DictionaryTermType dictionaryTermType;
    private boolean caseSensitive;
    private String colour;
    public int termMultiplier = 1;

    public DictionaryTerm(String name, String description, Set<String> categories, DictionaryTermType dictionaryTermType) {
        this.name = name;
        this.description = description;
        this.categories = categories == null ? new LinkedHashSet<>() : new LinkedHashSet<>(categories);
        this.dictionaryTermType = dictionaryTermType;
    }

    /** The categories (dictionary groups) of the term, joined by commas. */
    public String getCategory() {
        return String.join(", ", categories);
    }

    /** The term as shown to users: its name. */
    public String getTerm() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DictionaryTerm other)) {
            return false;
        }
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
