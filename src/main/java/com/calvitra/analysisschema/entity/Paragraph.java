/*
 * Represents one paragraph of an analysed document: its text, position, heading and section data,
 * page, hidden-text flag, numbering, notes and criticality, together with an Analysis and a
 * Report. Null values are left out of JSON, while primitive fields such as index, level and
 * pageNumber are always written. Equality and hashing use a subset of the fields, leaving out the
 * table placement and numbering.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.nextgen.domain.Report;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlRootElement(name = "paragraph")
@XmlAccessorType(XmlAccessType.FIELD)
public class Paragraph {

    @JsonProperty("analysis")
    @XmlElement(name = "analysis")
    private Analysis analysis;

    @JsonProperty("report")
    @XmlElement(name = "report")
    private Report report;

    @JsonProperty("index")
    @XmlAttribute(name = "index")
    private int index;

    /**
     * The four table fields carry only JSON names; with field access they are still written to XML
     * as elements named after the fields, and as Integers they stay null, and out of JSON, for
     * paragraphs outside a table.
     */
    @JsonProperty("tableId")
    private Integer tableId;

    @JsonProperty("tableRowIndex")
    private Integer tableRowIndex;

    @JsonProperty("tableCellIndex")
    private Integer tableCellIndex;

    @JsonProperty("tableCellSpan")
    private Integer tableCellSpan;

    @JsonProperty("level")
    @XmlAttribute(name = "level")
    private int level;

    @JsonProperty("sectionNumber")
    @XmlAttribute(name = "sectionnumber")
    private String sectionNumber;

    @JsonProperty("heading")
    @XmlAttribute(name = "heading")
    private String heading;

    @JsonProperty("pageNumber")
    @XmlAttribute(name = "pagenumber")
    private int pageNumber;

    @JsonProperty("hiddenText")
    @XmlAttribute(name = "hiddentext")
    private boolean hiddenText;

    @JsonProperty("text")
    @XmlElement(name = "text")
    private String text;

    @JsonProperty("numbering")
    @XmlElement(name = "numbering")
    private Numbering numbering;

    @JsonProperty("notes")
    @XmlElement(name = "notes")
    private String notes;

    @JsonProperty("criticality")
    @XmlElement(name = "criticality")
    private String criticality;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Paragraph paragraph = (Paragraph) o;
        // tableId, tableRowIndex, tableCellIndex, tableCellSpan and numbering are not compared, so
        // two paragraphs with the same text and position data but different table cells are equal.
        return index == paragraph.index &&
                level == paragraph.level &&
                pageNumber == paragraph.pageNumber &&
                hiddenText == paragraph.hiddenText &&
                Objects.equals(analysis, paragraph.analysis) &&
                Objects.equals(report, paragraph.report) &&
                Objects.equals(sectionNumber, paragraph.sectionNumber) &&
                Objects.equals(heading, paragraph.heading) &&
                Objects.equals(text, paragraph.text) &&
                Objects.equals(notes, paragraph.notes) &&
                Objects.equals(criticality, paragraph.criticality);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal paragraphs always share a hash
        // code.
        return Objects.hash(analysis, index, level, sectionNumber, heading, pageNumber, hiddenText, text, notes,
                criticality, report);
    }
}
