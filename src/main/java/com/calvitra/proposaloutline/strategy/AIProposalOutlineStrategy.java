/*
 * Builds a proposal outline in three service calls made in order. The streaming service reads and
 * classifies the documents into labelled sections and a document-to-label mapping. The generation
 * service turns those sections into a validated outline structure and its final response JSON. The
 * parser service then reads risks from that JSON. Up to two further ANALYSIS_GAP risks are
 * appended, one for sections the generation step dropped and one for structural rules left
 * unresolved. Any failure after the input check is logged and rethrown as an IllegalStateException
 * that wraps the cause.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.ClassificationResult;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;
import com.calvitra.proposaloutline.service.OutlineContractValidator;
import com.calvitra.proposaloutline.service.ProposalDocumentStreamingService;
import com.calvitra.proposaloutline.service.ProposalOutlineGenerationService;
import com.calvitra.proposaloutline.service.ProposalOutlineParserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * AI-based outline generation strategy implementing 3-phase pipeline:
 * 1. Stream and classify document content
 * 2. Generate outline from classified sections  
 * 3. Parse outline and risks from AI response
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AIProposalOutlineStrategy implements ProposalOutlineCreationStrategy {

    /**
     * Recommendation for the structural risk; DynamicProposalOutlineStrategy holds an identical
     * string, so editing one leaves the other unchanged.
     */
    private static final String STRUCTURAL_RISK_RECOMMENDATION =
            "Review the outline structure and regenerate if the depth or coverage looks insufficient.";
    private static final String TRIM_RISK_RECOMMENDATION = "Review the source documents for the content that could not fit within the AI's prompt limit and add any missing requirements to the outline manually.";

    /**
     * The constructor injects these three collaborators, and each createOutline call uses them in
     * the order streaming, generation, parser.
     */
    private final ProposalDocumentStreamingService streamingService;
    private final ProposalOutlineGenerationService generationService;
    private final ProposalOutlineParserService parserService;
    
    @Override
    public GenerationResult createOutline(CreateOutlineContext context,
                                          BiConsumer<ProposalOutlineEventType, String> notify) {
        log.info("Creating AI-generated outline for ownerId={}, documentIds={}", context.owner().id(),
                context.documentIds());

        // This check sits before the try block, so a null or empty id list reaches the caller as a
        // plain IllegalArgumentException rather than being wrapped.
        if (context.documentIds() == null || context.documentIds().isEmpty()) {
            throw new IllegalArgumentException("Document IDs are required for AI generation strategy");
        }
        
        try {
            // PHASE A: Stream and classify documents
            ClassificationResult classificationResult = streamingService.aggregateAndClassifyDocuments(
                context.runSegment(), context.outlineId(), context.documentIds(), context.owner().workspaceId(), notify
            );
            
            Map<String, String> organizedSections = classificationResult.getSections();
            Map<Integer, Set<String>> documentMapping = classificationResult.getDocumentMapping();
            
            // An empty classification stops the run. Because this throw is inside the try, the
            // caller sees it wrapped as "AI outline generation failed: No content was classified
            // from documents".
            if (organizedSections.isEmpty()) {
                throw new IllegalStateException("No content was classified from documents");
            }
            
            log.info("Classification complete. Organized sections: {}, Document mapping: {}", 
                    organizedSections.keySet(), documentMapping);
            
            // PHASE B: Generate outline from organized sections
            ProposalOutlineGenerationService.ValidatedOutlineResult validated =
                    generationService.generateAndParseValidated(context.runSegment(), context.outlineId(),
                            organizedSections, notify);

            // PHASE C: Parse outline and risks
            FlatOutlineStructureDto parsedOutline = validated.structure();
            // The parsed risks are copied into a new ArrayList so the two append helpers can add
            // to it whatever list type the parser returns.
            List<RiskAmbiguityDto> risks = new ArrayList<>(parserService.parseRisksAndAmbiguities(validated.finalResponseJson()));

            // The trim risk is added before the structural risk, so when both apply the trim risk
            // comes first in the returned list.
            appendTrimRiskIfSectionsDropped(validated, risks);
            appendStructuralRiskIfUnresolved(validated, risks);
            
            log.info("Parsing complete. Sections: {}, Risks: {}", 
                    parsedOutline.getSections().size(), risks.size());
            
            // The document mapping is passed through unchanged from the classification phase.
            return GenerationResult.forAI(parsedOutline, documentMapping, risks);

        } catch (Exception e) {
            // Catches every Exception, including the IllegalStateException thrown above, and
            // rethrows it with the cause attached so the original stack trace is kept.
            log.error("AI outline generation failed for ownerId={}: {}", context.owner().id(), e.getMessage(), e);
            throw new IllegalStateException("AI outline generation failed: " + e.getMessage(), e);
        }
    }

    /**
     * If content was dropped to fit the AI's prompt, record an {@code ANALYSIS_GAP} risk naming the
     * dropped sections so reviewers know those slices were excluded from outline generation. Mirrors
     * the dynamic strategy's trim risk so both generation paths surface the same signal.
     */
    private void appendTrimRiskIfSectionsDropped(ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                                 List<RiskAmbiguityDto> risks) {
        // For example, dropped labels ["Pricing", "Annex B"] give a description ending "not
        // analyzed for the outline: Pricing, Annex B"; an empty list adds nothing.
        List<String> dropped = validated.droppedSectionLabels();
        if (dropped.isEmpty()) {
            return;
        }
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description("Content exceeded AI limits; the following was not analyzed for the outline: "
                        + String.join(", ", dropped))
                .recommendation(TRIM_RISK_RECOMMENDATION)
                .build());
    }

    /**
     * If the generated outline violated a structural rule the validator could not autonomously fix, append an
     * {@code ANALYSIS_GAP} risk listing the unmet rules so reviewers know the outline may need regeneration.
     */
    private void appendStructuralRiskIfUnresolved(ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                                  List<RiskAmbiguityDto> risks) {
        List<OutlineContractValidator.Violation> unresolved = validated.unresolvedViolations();
        if (unresolved.isEmpty()) {
            return;
        }
        // Only each violation's rule is used, so two violations of the same rule put that name
        // twice in the joined text.
        String ruleNames = unresolved.stream()
                .map(OutlineContractValidator.Violation::rule)
                .collect(Collectors.joining(", "));
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description("Generated outline did not meet structural expectations (" + ruleNames + ")")
                .recommendation(STRUCTURAL_RISK_RECOMMENDATION)
                .build());
    }
}
