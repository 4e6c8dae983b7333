/*
 * Describes one spreadsheet cell: its position by row, cell and index, its text, and the analysis
 * attached to it. Lombok generates the accessors, both constructors, equals, hashCode and toString
 * over every field except id.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
public class ExcelCell {

    @JsonProperty("cell")
    @XmlAttribute(name = "c")
    private int cell;

    @JsonProperty("index")
    @XmlAttribute(name = "index")
    private int index;

    @JsonProperty("row")
    @XmlAttribute(name = "r")
    private int row;

    @JsonProperty("text")
    @XmlElement(name = "text")
    private String text;

    @JsonProperty("analysis")
    @XmlElement(name = "analysis")
    private Analysis analysis;

    /**
     * Left out of JSON, but with field access and no XmlTransient it is still written to XML as an
     * element.
     */
    @JsonIgnore
    private int sheetIndex;

    /**
     * Hidden from JSON, XML and toString, and ignored by equals and hashCode, so two cells with
     * different ids but the same content are equal.
     */
    @JsonIgnore
    @XmlTransient
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Long id;
}
