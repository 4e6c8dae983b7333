/*
 * Carries the flags, ignore rules, hidden paragraph indexes and filters for a shred export, with
 * Lombok generating a getter and setter for every field.
 */
package com.calvitra.discovery.dto;

import com.calvitra.nextgen.dto.shredding.ShredExportFilters;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ShredOptionsRequest {
    private boolean exportSelectedData;
    private boolean splitBySentence;
    private boolean newRowOnHit;
    private boolean newTabPerDocument;
    private boolean showGridlines;
    private boolean displayRefsInContent;
    private boolean wrapText;
    private String pagesToIgnore;
    private String textToIgnore;
    private boolean macroEnabled;
    private boolean highlightAllTerms;
    private boolean repeatRefs;
    private List<Integer> hiddenParagraphs;
    private List<String> criticalityFilters;
    private ShredExportFilters filters;

    /**
     * True only when a ShredExportFilters object and a non-empty criticality list are both set; a
     * null filters, or a null or empty list, gives false.
     */
    public boolean mixesFilterShapes() {
        return filters != null && criticalityFilters != null && !criticalityFilters.isEmpty();
    }
}
