/*
 * Wraps a list of attribute-style folder dictionary term entries, mapped to folderDictionaryTerm
 * in JSON and to repeated folderdictionaryterm XML elements. Its equals treats the list as
 * unordered, matching entries after putting both sides into UUID order.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
public class FolderDictionaryTerms {
    @Getter
    @Setter
    @JsonProperty("folderDictionaryTerm")
    @XmlElement(name = "folderdictionaryterm")
    private List<FolderDictionaryTermIdAsAttribute> folderDictionaryTerm;

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            FolderDictionaryTerms folderDictionaryTerms = (FolderDictionaryTerms) o;
            // Two null lists are equal, while a null list never equals a non-null one, including
            // an empty list.
            if (this.folderDictionaryTerm == null && folderDictionaryTerms.folderDictionaryTerm == null) {
                return true;
            } else if (this.folderDictionaryTerm == null && folderDictionaryTerms.folderDictionaryTerm != null) {
                return false;
            } else if (folderDictionaryTerms.folderDictionaryTerm == null) {
                return false;
            } else {
                // Order-insensitive comparison: both lists are sorted by id first
                Comparator<FolderDictionaryTermIdAsAttribute> c = Comparator.comparing(FolderDictionaryTermIdAsAttribute::getId);

                // Sorting fresh copies keeps both objects' lists unchanged. Because the element
                // equals also checks counts and positions, two entries with the same id but
                // different start values make the lists unequal.
                List<FolderDictionaryTermIdAsAttribute> l1 = new ArrayList<>(this.folderDictionaryTerm);
                l1.sort(c);

                List<FolderDictionaryTermIdAsAttribute> l2 = new ArrayList<>(folderDictionaryTerms.folderDictionaryTerm);
                l2.sort(c);

                return l1.equals(l2);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Order-insensitive, consistent with equals: sum of the entries' hash codes
        int h = 0;
        if (this.folderDictionaryTerm != null) {
            for (FolderDictionaryTermIdAsAttribute t : this.folderDictionaryTerm) {
                h += Objects.hashCode(t);
            }
        }
        return Objects.hash(new Object[]{h});
    }

}
