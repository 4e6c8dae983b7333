/*
 * Carries the same four values as a document dictionary term, but with the UUID id mapped to an XML
 * attribute instead of an element, so each entry serializes as a single element with only
 * attributes. Equality and hashing cover id, occurences, start and end.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentDictionaryTermIdAsAttribute {

    @JsonProperty("occurences")
    @XmlAttribute(name = "occurences")
    private int occurences;

    @JsonProperty("id")
    @XmlAttribute(name = "id")
    private UUID id;

    @JsonProperty("start")
    @XmlAttribute(name = "start")
    private int start;

    @JsonProperty("end")
    @XmlAttribute(name = "end")
    private int end;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DocumentDictionaryTermIdAsAttribute documentDictionaryTerm = (DocumentDictionaryTermIdAsAttribute) o;
            // Objects.equals on the id means a null id matches only another null id; any
            // difference in count, start or end makes the entries unequal.
            return this.occurences == documentDictionaryTerm.occurences && this.start == documentDictionaryTerm.start && this.end == documentDictionaryTerm.end && Objects.equals(this.id, documentDictionaryTerm.id);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.id, this.occurences, this.start, this.end});
    }

}
