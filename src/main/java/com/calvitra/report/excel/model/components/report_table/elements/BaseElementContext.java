package com.calvitra.report.excel.model.components.report_table.elements;

import com.calvitra.dictionary.Dictionary;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.documentstore.VTDocument;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** What the elements of a report table share: the document, its dictionary and terms, and how to format them. */
@Getter
@Setter
public class BaseElementContext {

    /** Formatting switches of the table. */
    @Getter
    @Setter
    public static class FormattingContext {
        /** Show hits without their term colours. */
        private boolean colorDisabled;
        /** Fill the first row of each document table as a header. */
        private boolean tableElementHeaderColored;
        /** Wrap the text of every table cell. */
        private boolean wrapAllTableText = true;
        /** Wrap the text of cells holding hits. */
        private boolean wrapHits = true;
    }

    private VTDocument document;
    private Dictionary.File dictionary;
    private Map<String, DictionaryTerm> bpTerms = new HashMap<>();
    private final FormattingContext formattingContext = new FormattingContext();
}
