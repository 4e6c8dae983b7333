/*
 * Holds a document's dictionary term entries as a single list, mapped to the JSON key
 * documentDictionaryTerm and to repeated documentdictionaryterm XML elements, with a null list
 * left out of JSON output. Equality ignores the order of entries, so two holders built from the
 * same terms in different orders compare equal.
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
public class DocumentDictionaryTerms {
    @Getter
    @Setter
    @JsonProperty("documentDictionaryTerm")
    @XmlElement(name = "documentdictionaryterm")
    private List<DocumentDictionaryTermIdAsAttribute> documentDictionaryTerm;

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DocumentDictionaryTerms documentDictionaryTerms = (DocumentDictionaryTerms) o;
            // Two null lists are equal, while a null list never equals a non-null one, even an
            // empty one.
            if (this.documentDictionaryTerm == null && documentDictionaryTerms.documentDictionaryTerm == null) {
                return true;
            } else if (this.documentDictionaryTerm == null && documentDictionaryTerms.documentDictionaryTerm != null) {
                return false;
            } else if (documentDictionaryTerms.documentDictionaryTerm == null) {
                return false;
            } else {
                // Order-insensitive comparison: both lists are sorted by id first
                Comparator<DocumentDictionaryTermIdAsAttribute> c =
                        Comparator.comparing(DocumentDictionaryTermIdAsAttribute::getId);

                // Sorting copies leaves both objects' own lists in their original order; for
                // example, entries with ids b,a and a,b both become a,b and then match element by
                // element. The sort is stable, so entries sharing an id keep their original
                // relative order.
                List<DocumentDictionaryTermIdAsAttribute> l1 = new ArrayList<>(documentDictionaryTerm);
                l1.sort(c);

                List<DocumentDictionaryTermIdAsAttribute> l2 = new ArrayList<>(documentDictionaryTerms.documentDictionaryTerm);
                l2.sort(c);

                return l1.equals(l2);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Order-insensitive, matching equals: the entries' hash codes are summed
        int h = 0;
        if (this.documentDictionaryTerm != null) {
            for (DocumentDictionaryTermIdAsAttribute t : this.documentDictionaryTerm) {
                h += Objects.hashCode(t);
            }
        }
        return Objects.hash(new Object[]{h});
    }

}
