package com.calvitra.nextgen.dto.scoring;

import com.calvitra.nextgen.service.documenteditor.acronyms.ScannedAcronym;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Payload shape for the docEditor Acronyms panel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocAcronymsResponseDto {
    /** True when acronym scanning is available. */
    private boolean available;

    /** True when scanning the open document failed. */
    private boolean failed;

    /** Acronyms found in the document. */
    private List<ScannedAcronym> acronyms;

    /** Style guide information for the acronyms. */
    private DocAcronymStyleGuideDto styleGuide;

    /** True when this response follows an update of the acronym settings. */
    private boolean settingsUpdated;
}
