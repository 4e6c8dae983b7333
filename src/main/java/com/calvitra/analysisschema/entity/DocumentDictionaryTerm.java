/*
 * Records one document dictionary term hit: the term's UUID, its occurrence count and a start and
 * end pair. The id is written as a nested XML element while the numbers are attributes, and
 * equality is value-based over all four fields.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentDictionaryTerm {
    /**
     * Copies every field, and the copy shares the same UUID instance, which is immutable; a null
     * source throws NullPointerException.
     */
    public DocumentDictionaryTerm(DocumentDictionaryTerm source) {
        this.occurences = source.occurences;
        this.id = source.id;
        this.start = source.start;
        this.end = source.end;
    }

    @JsonProperty("occurences")
    @XmlAttribute(name = "occurences")
    private int occurences;

    @JsonProperty("id")
    @XmlElement(name = "id")
    private UUID id;

    @JsonProperty("start")
    @XmlAttribute(name = "start")
    private int start;

    @JsonProperty("end")
    @XmlAttribute(name = "end")
    private int end;

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DocumentDictionaryTerm documentDictionaryTerm = (DocumentDictionaryTerm) o;
            // Primitives are compared first and the id last through Objects.equals, so two terms
            // with null ids and matching numbers are equal.
            return this.occurences == documentDictionaryTerm.occurences && this.start == documentDictionaryTerm.start && this.end == documentDictionaryTerm.end && Objects.equals(this.id, documentDictionaryTerm.id);
        } else {
            return false;
        }
    }

    /**
     * Hashes the same four fields that equals compares, so equal terms always give equal hash
     * codes.
     */
    public int hashCode() {
        return Objects.hash(new Object[]{this.id, this.occurences, this.start, this.end});
    }

}
