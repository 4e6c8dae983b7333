/*
 * What an outline creation strategy produces: the flat outline, which section labels each source
 * document's content went into, and the risks and ambiguities found.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record GenerationResult(FlatOutlineStructureDto outlineStructure,
                               Map<Integer, Set<String>> documentMapping,
                               List<RiskAmbiguityDto> risksAndAmbiguities) {

    /** The result of an AI generation. */
    public static GenerationResult forAI(FlatOutlineStructureDto outlineStructure,
                                         Map<Integer, Set<String>> documentMapping,
                                         List<RiskAmbiguityDto> risksAndAmbiguities) {
        return new GenerationResult(outlineStructure,
                documentMapping == null ? Map.of() : documentMapping,
                risksAndAmbiguities == null ? List.of() : risksAndAmbiguities);
    }

    /** The result of a manual creation: the given outline, no documents and no risks. */
    public static GenerationResult forManual(FlatOutlineStructureDto outlineStructure) {
        return new GenerationResult(outlineStructure, Map.of(), List.of());
    }
}
