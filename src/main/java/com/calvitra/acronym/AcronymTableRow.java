/*
 * One row of an acronym report: the acronym (or inconsistent-form group) with its definition,
 * state, counts and where it first occurs, plus what a reviewer set on it (criticality and
 * notes). Inconsistent-form rows also carry the forms found, the recommended one and the first.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.dto.AcronymCriticality;
import com.calvitra.docx.impl.AcronymStates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(value = "inconsistentRow", allowGetters = true)
public class AcronymTableRow {

    private static final String NO_DEFINITION = "-";

    private String name;
    /** The definition, HTML-escaped, or "-" when none was found. */
    private String definition;
    private String status;
    private Integer occurrences;
    private int size;
    private String style;
    private String location;
    /** The first occurrence's paragraph, with the acronym highlighted. */
    private String paragraph;
    private Integer paragraphIndex;
    private String textParagraph;
    private String plainTextParagraph;
    private String sectionNumber;
    private FirstOccurrenceTableRow tableRow;
    private boolean replacedByInconsistent;
    private List<AcronymFormCount> forms;
    private String recommendedForm;
    private String firstForm;
    @Builder.Default
    private AcronymCriticality criticality = AcronymCriticality.UNMARKED;
    private String notes;

    /** Whether this row stands for a group of inconsistent spellings. */
    public boolean isInconsistentRow() {
        return AcronymStates.INCONSISTENT.getStatus().equals(status);
    }

    /** The definition as plain text, or null when none was found. */
    public String plainDefinition() {
        if (definition == null || definition.isBlank() || NO_DEFINITION.equals(definition)) {
            return null;
        }
        return StringEscapeUtils.unescapeHtml4(definition);
    }

    /** The text to find in the first occurrence's paragraph: the first form of a group, else the name. */
    public String savedRowSearchText() {
        return isInconsistentRow() && firstForm != null ? firstForm : name;
    }
}
