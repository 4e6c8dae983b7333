/*
 * Binds a dictionary selection and converts it to a domain choice; validation requires exactly one
 * of an id or the none flag before toChoice is used.
 */
package com.calvitra.proposaloutline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.proposaloutline.dictionary.OutlineDictionaryChoice;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutually exclusive API representation for optional dictionary selection.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryChoiceDto {

    /** Selected dictionary; null when {@link #none} is set. */
    @Positive
    private Integer dictionaryId;

    private boolean none;

    @JsonIgnore
    @AssertTrue(message = "Choose either a dictionary or no dictionary")
    public boolean isOneChoice() {
        // Passes only when exactly one side is set: none=true with dictionaryId=5 fails, as does
        // none=false with a null id.
        return none != (dictionaryId != null);
    }

    public OutlineDictionaryChoice toChoice() {
        // The none flag wins; otherwise the id, possibly null, is passed on.
        return none ? OutlineDictionaryChoice.NO_DICTIONARY : OutlineDictionaryChoice.of(dictionaryId);
    }
}
