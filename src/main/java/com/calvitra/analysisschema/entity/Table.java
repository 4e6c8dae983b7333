/*
 * Maps a table, an integer id plus a list of rows, to both JSON through Jackson and XML through
 * JAXB, with Lombok generating the getters and setters.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Table element of the analysis schema.
 **/
@Getter
@Setter
@JsonRootName("table")
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlRootElement(name = "table")
@XmlAccessorType(XmlAccessType.FIELD)
public class Table {

    /**
     * Written as an attribute of the table element; being a primitive int it is never null, so
     * NON_NULL never drops it from JSON.
     */
    @JsonProperty("id")
    @XmlAttribute(name = "id")
    private int id;

    /**
     * The same list is named tableRow in JSON but tablerow in XML, and a null list is left out of
     * JSON output.
     */
    @JsonProperty("tableRow")
    @XmlElement(name = "tablerow")
    private List<TableRow> rows;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Table table = (Table) o;
        return id == table.id && Objects.equals(rows, table.rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, rows);
    }
}
