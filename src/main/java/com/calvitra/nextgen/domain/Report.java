/*
 * The report part of an analysed paragraph: its sentences (with the reviewer's criticality and
 * notes per sentence) and the document and folder dictionary terms found in it. Null values are
 * left out of JSON.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.analysisschema.entity.DocumentDictionaryTerm;
import com.calvitra.analysisschema.entity.FolderDictionaryTerm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Report {
    @JsonProperty("sentence")
    @XmlElement(name = "sentence")
    private List<ReportSentence> sentence;

    @JsonProperty("documentDictionaryTerm")
    @XmlElement(name = "documentDictionaryTerm")
    private List<DocumentDictionaryTerm> documentDictionaryTerm;

    @JsonProperty("folderDictionaryTerm")
    @XmlElement(name = "folderDictionaryTerm")
    private List<FolderDictionaryTerm> folderDictionaryTerm;
}
