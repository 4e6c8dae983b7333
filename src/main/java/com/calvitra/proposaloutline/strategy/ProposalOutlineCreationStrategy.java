/*
 * Defines the single operation each outline creation approach implements: createOutline takes a
 * CreateOutlineContext and a consumer that receives streamed events as an event type plus a string
 * payload, and returns a GenerationResult. CreateOutlineContext is an immutable record holding
 * every input any approach might need. Its three factory methods each fill only the subset their
 * approach uses and leave the other components null. A strategy reading the context should
 * therefore expect null in any component its factory did not set.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.DocumentClassification;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.proposaloutline.owner.OutlineOwner;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Strategy interface for different proposal outline creation approaches
 */
public interface ProposalOutlineCreationStrategy {

    /**
     * Generates a structured outline based on the provided context and event consumer
     * 
     * @param context The creation context containing all necessary information
     * @param eventConsumer Consumer for handling streaming events
     * @return GenerationResult containing the final result
     */
    GenerationResult createOutline(CreateOutlineContext context,
                                 BiConsumer<ProposalOutlineEventType, String> eventConsumer);
    
    /**
     * Context object containing all necessary data for outline creation
     */
    record CreateOutlineContext(
            OutlineOwner owner,
            List<Integer> documentIds,
            FlatOutlineStructureDto manualOutline,
            DocumentFrame frame,
            DocumentClassification classification,
            List<OutlineClarificationAnswer> clarificationAnswers,
            Integer outlineId,
            StructureProposal structureProposal,
            com.calvitra.proposaloutline.service.CheckpointScope checkpointScope,
            com.calvitra.proposaloutline.service.OutlineRunRecorder.Segment runSegment
    ) {
        /**
         * Creates context for AI-driven generation
         */
        public static CreateOutlineContext forAIGeneration(OutlineOwner owner,
                                                         List<Integer> documentIds) {
            // Only the owner and document ids are set here. Every frame, classification, outline
            // id, proposal, checkpoint and run-segment component is null, and clarificationAnswers
            // is an immutable empty list rather than null, so callers can iterate it without a
            // null check.
            return new CreateOutlineContext(owner, documentIds, null, null, null, List.of(), null, null, null, null);
        }

        /**
         * Creates context for manual outline creation
         */
        public static CreateOutlineContext forManualCreation(OutlineOwner owner,
                                                           FlatOutlineStructureDto manualOutline) {
            // Carries the supplied manual outline in place of document ids, which stay null. As in
            // the AI factory, clarification answers default to an immutable empty list and all
            // dynamic-run components are null.
            return new CreateOutlineContext(owner, null, manualOutline, null, null, List.of(), null, null, null, null);
        }

        /**
         * Creates context for dynamic generation
         */
        public static CreateOutlineContext forDynamic(Integer outlineId,
                                                    OutlineOwner owner,
                                                    List<Integer> documentIds,
                                                    DocumentFrame frame,
                                                    DocumentClassification classification,
                                                    List<OutlineClarificationAnswer> clarificationAnswers,
                                                    StructureProposal structureProposal,
                                                    com.calvitra.proposaloutline.service.CheckpointScope checkpointScope,
                                                    com.calvitra.proposaloutline.service.OutlineRunRecorder.Segment runSegment) {
            // Fills every component except manualOutline. Unlike the other factories,
            // clarificationAnswers is passed through as given, so a null argument stays null in
            // the record. Note that outlineId is the first parameter here but the seventh record
            // component.
            return new CreateOutlineContext(owner, documentIds, null, frame, classification, clarificationAnswers,
                                          outlineId, structureProposal, checkpointScope, runSegment);
        }
    }
}
