/*
 * Record for one acronym row, used both to decode the stored scan JSON and to serialize the
 * editor's response.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.acronym.AcronymFormCount;
import com.calvitra.styleguide.enums.ProofingCheck;

import java.util.List;
import java.util.Set;

/**
 * One acronym in the stored scan and in the editor's acronym response. {@code forms} holds the form counts of an
 * inconsistent-form group; it is {@code null} for other rows and then omitted from the JSON.
 */
public record ScannedAcronym(String acronym, String definition, Set<ProofingCheck> statuses,
                             List<AcronymOccurrence> occurrences, List<AcronymExpansion> expansions,
                             @JsonInclude(JsonInclude.Include.NON_NULL) List<AcronymFormCount> forms) {

    /**
     * Constructor without {@code forms}, which is left {@code null}.
     */
    public ScannedAcronym(String acronym, String definition, Set<ProofingCheck> statuses,
                          List<AcronymOccurrence> occurrences, List<AcronymExpansion> expansions) {
        // Every row built this way has null forms, so its JSON has no forms property.
        this(acronym, definition, statuses, occurrences, expansions, null);
    }

    /**
     * The group's form counts; omitted from the JSON when {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<AcronymFormCount> forms() {
        // The annotation is repeated on this explicit accessor because record component
        // annotations propagate only to an implicitly declared accessor.
        return forms;
    }
}
