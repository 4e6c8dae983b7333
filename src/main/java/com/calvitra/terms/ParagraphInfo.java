/*
 * A Lombok data holder for one paragraph or sentence of a parsed document. It carries the markup
 * and plain text, term start and end tags, position indexes, heading path, page number and the
 * dictionary terms found in it. The constructors chain from the simplest form upwards, and the
 * richest one derives the legend and categories from the terms. The legend key for a term is its
 * ID, or its text when there is no ID, and getTermDescription looks terms up by that same key.
 * Paragraph and cell IDs can be read from attributes of a DOM node.
 */
package com.calvitra.terms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.shredformula.calc.FormulaResultDto;
import com.calvitra.utils.CommonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONObject;
import org.w3c.dom.Node;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParagraphInfo {
    public String paragraph;
    public String plainTextParagraph;
    public TermInstanceMap[] startTags;
    public TermInstanceMap[] endTags;
    public int paragraphIndex;
    private int sentenceIndex;
    private Integer sentenceStart;
    private String sentenceId;
    private int paragraphId;
    private Integer cellId;
    public String paragraphName;
    public Set<String> legend;
    public Set<String> categories;
    Set<DictionaryTerm> terms;
    public List<String> headingPath = null;
    public String sectionNumber = "";
    public JSONObject paragraphProperties = null;
    public String pageNo = "";
    public String hints = "";
    public SentenceSuggestion suggestions = null;
    public int numberOfTerms;
    private Map<String,List<String>> termHitMap = new HashMap<>();
    private TableContext tableContext;
    private String criticality;
    private String reviewNotes;
    /**
     * values and formulaValues are never written to or read from JSON.
     */
    @JsonIgnore
    private Map<Integer, JsonNode> values;
    @JsonIgnore
    private Map<Integer, FormulaResultDto> formulaValues;

    /**
     * Base constructor; fields it leaves unset keep their defaults: headingPath null, pageNo and
     * hints empty, terms and categories null.
     */
    public ParagraphInfo(String paragraph, int paragraphIndex, Set<String> legend){
        this.paragraph = paragraph;
        this.paragraphIndex = paragraphIndex;
        this.legend = legend;
    }
    public ParagraphInfo(String paragraph, int paragraphIndex, Set<String> legend, List<String> headingsPath){
        this(paragraph, paragraphIndex,legend);
        this.headingPath = headingsPath;
    }
    public ParagraphInfo(String paragraph, int paragraphIndex, Set<String> legend, List<String> headingsPath, String pageNo){
        this(paragraph, paragraphIndex, legend,headingsPath);
        this.pageNo = pageNo;
    }
    /**
     * Chains to the four-argument constructor rather than the five-argument one, so pageNo is
     * assigned here directly.
     */
    public ParagraphInfo(String paragraph, int paragraphIndex, Set<String> legend, List<String> headingsPath, String pageNo, Set<String> categories) {
        this(paragraph, paragraphIndex, legend, headingsPath);
        this.pageNo = pageNo;
        this.categories = categories;
    }
    /**
     * terms must not be null, because both static helpers iterate it before the field is assigned.
     */
    public ParagraphInfo(String paragraph, int paragraphIndex, List<String> headingsPath, Set<DictionaryTerm> terms, String pageNo){
        this(paragraph, paragraphIndex,getLegendFromTerms(terms),headingsPath, pageNo, getCategoriesFromTerms(terms));
        this.terms = terms;
    }

    // If sentenceStart is not explicitly set, we will use sentenceIndex as the start index
    public int getSentenceStart() {
        return sentenceStart != null ? sentenceStart : sentenceIndex;
    }

    /**
     * LinkedHashSet keeps the iteration order of terms and collapses duplicate keys; a term with
     * ID 7 adds "7", and an ID-less term "risk" adds "risk".
     */
    public static Set<String> getLegendFromTerms(Set<DictionaryTerm> terms) {
        Set<String> legend = new LinkedHashSet<>();
        for (DictionaryTerm term : terms) {
            if (term.getId() != null) {
                legend.add(term.getId().toString());
            } else {
                legend.add(term.getTerm());
            }

        }
        return legend;
    }

    /**
     * Linear scan over terms, which must be non-null. It returns the description of the first term
     * whose key matches, or an empty string if none matches.
     */
    public String getTermDescription(String term) {
        for (Iterator<DictionaryTerm> it = terms.iterator(); it.hasNext(); ) {
            DictionaryTerm dict = it.next();
            // same key as used in the legend: the ID, or the term text when there is no ID
            String id = dict.getId() != null ? dict.getId().toString() : dict.getTerm();
            if (id != null && id.equals(term)) {
                return  dict.description;
            }
        }
        return "";
    }

    /**
     * The categories of all terms are merged into an unordered HashSet, so a category shared by
     * several terms appears once.
     */
    public static Set<String> getCategoriesFromTerms(Set<DictionaryTerm> terms) {
        Set<String> categories = new HashSet<>();
        for (DictionaryTerm term : terms) {
            categories.addAll(term.categories);
        }
        return categories;
    }

    /**
     * The last entry of the heading path is the innermost heading, so ["Intro", "Scope"] gives
     * "Scope", while a null or empty path gives "".
     */
    public String getHeadingName() {
        String section = "";
        if (headingPath != null && !headingPath.isEmpty()) {
            section = headingPath.get(headingPath.size()-1);
        }
        return section;
    }
    public String getHeadingPathJSON() {
        return CommonUtils.getListAsJson(headingPath);
    }

    /**
     * If the attribute is absent, paragraphId keeps its current value (0 by default); non-numeric
     * text makes Integer.parseInt throw NumberFormatException.
     */
    public void setParagraphIdFromAttributes(Node paragraphNode) {
        if (paragraphNode.getAttributes()!=null &&
                paragraphNode.getAttributes().getNamedItem("paragraphId")!=null) {
            setParagraphId(Integer.parseInt(paragraphNode.getAttributes().getNamedItem("paragraphId").getTextContent()));
        }
    }

    /**
     * cellId stays null when the node has no cellId attribute.
     */
    public void setCellIdFromAttributes(Node paragraphNode) {
        if (paragraphNode.getAttributes()!=null &&
                paragraphNode.getAttributes().getNamedItem("cellId")!=null) {
            setCellId(Integer.parseInt(paragraphNode.getAttributes().getNamedItem("cellId").getTextContent()));
        }
    }

    // Term names are the text of each term, not their IDs
    public Set<String> getTermsNames() {
        // Collecting into a Set collapses terms with identical text.
        return getTerms().stream().map(DictionaryTerm::getTerm).collect(Collectors.toSet());
    }

    /**
     * Identical descriptions collapse into one entry, and terms must be set before either of these
     * stream methods is called.
     */
    public Set<String> getDescriptions() {
        return getTerms().stream().map(DictionaryTerm::getDescription).collect(Collectors.toSet());
    }

}
