/*
 * Validates and then writes the requirement edits of one outline save: removals, retypes, section
 * links, and new requirements marked from source paragraphs. plan loads the outline's ACTIVE
 * requirements, runs every check, and returns a RequirementChangePlan that carries that loaded map
 * forward. apply runs later, after the section diff has inserted the new sections. It receives the
 * clientKey-to-id map built by clientKeysOf and writes removals, retypes, links and marks in that
 * order. New sections are named by clientKey until apply turns them into ids. apply relies on plan
 * having run first, for example when it looks up each retyped id in the active map without a null
 * check.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItemRequirement;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.documentstore.db.tables.pojos.RequirementType;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.MarkRequirementDto;
import com.calvitra.proposaloutline.dto.OutlineRequirementChangesDto;
import com.calvitra.proposaloutline.dto.RequirementLinksDto;
import com.calvitra.proposaloutline.dto.RequirementOrigin;
import com.calvitra.proposaloutline.dto.RequirementStatus;
import com.calvitra.proposaloutline.dto.RequirementVerification;
import com.calvitra.proposaloutline.dto.RetypeRequirementDto;
import com.calvitra.proposaloutline.dto.SectionRefsDto;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRequirementRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;
import com.calvitra.proposaloutline.repository.RequirementTypeRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The requirement half of a tree save &#8212; remove, retype,
 * re-link, and user-mark requirements.
 *
 * <p>Split into plan and apply: {@link #plan} validates every
 * requirement precondition before anything is written, {@link #apply}
 * writes afterwards, once the new sections have ids. A removal that no
 * longer matches the planned rows surfaces as a
 * {@link OutlineConflictException}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineRequirementChangeService {

    private final ProposalOutlineRequirementRepository requirementRepository;
    private final ProposalOutlineItemRequirementRepository linkRepository;
    private final RequirementTypeRepository typeRepository;
    /**
     * Supplies the default type id for marks that carry no type of their own.
     */
    private final RequirementTypeResolver typeResolver;
    private final ProposalOutlineRepository outlineRepository;
    /**
     * Lists the documents attached to the outline, which the source check for marks needs.
     */
    private final ProposalOutlineDocumentRepository outlineDocumentRepository;

    /**
     * The loaded state one save's requirement changes were validated
     * against, held between {@link #plan} and {@link #apply}.
     */
    public record RequirementChangePlan(
            Integer outlineId,
            Integer workspaceId,
            OutlineRequirementChangesDto changes,
            Map<Integer, ProposalOutlineRequirement> activeById) {

        /**
         * Null changes make isEmpty true, so apply returns at once and touches no repository.
         */
        public static RequirementChangePlan empty() {
            return new RequirementChangePlan(null, null, null, Map.of());
        }

        /**
         * plan returns this empty form both for null changes and for an empty change set.
         */
        public boolean isEmpty() {
            return changes == null;
        }
    }

    /**
     * Maps the <code>clientKey</code> of each newly inserted section to the
     * id it was given. Inserted sections are matched to inserted items by
     * position; sections without a non-blank key are skipped.
     */
    public static Map<String, Integer> clientKeysOf(List<FlatOutlineSectionDto> sections, Set<Integer> existingIds,
                                                    List<ProposalOutlineItem> insertedItems) {
        // Inserted sections are those with no id, or with an id the outline did not have before.
        // They keep request order, so insertedItems must come back in that same order.
        List<FlatOutlineSectionDto> insertedSections = sections.stream()
                .filter(section -> section.getId() == null || !existingIds.contains(section.getId()))
                .toList();
        Map<String, Integer> idByClientKey = new HashMap<>();
        // Pairing stops at the shorter list. For example, sections [existing 5, new "a", new "b"]
        // with inserted item ids 40 and 41 give {"a"=40, "b"=41}.
        for (int i = 0; i < insertedSections.size() && i < insertedItems.size(); i++) {
            String clientKey = insertedSections.get(i).getClientKey();
            // A repeated key keeps the id of its later section.
            if (clientKey != null && !clientKey.isBlank()) {
                idByClientKey.put(clientKey, insertedItems.get(i).getId());
            }
        }
        return idByClientKey;
    }

    /**
     * Validate the requirement half of a save &#8212; every precondition,
     * before anything is written.
     *
     * @param existingSectionIds the ids of the outline's sections before the save
     */
    public RequirementChangePlan plan(Integer outlineId, Integer workspaceId, FlatOutlineStructureDto outline,
                                      Set<Integer> existingSectionIds, OutlineRequirementChangesDto changes) {
        // A null or empty change set skips every repository read and every check.
        if (changes == null || changes.isEmpty()) {
            return RequirementChangePlan.empty();
        }
        // Removed rows are excluded from the map, so an id that no longer
        // names an ACTIVE requirement of this outline fails the subset test.
        Map<Integer, ProposalOutlineRequirement> activeById =
                requirementRepository.findByOutlineId(outlineId, workspaceId).stream()
                        .filter(row -> RequirementStatus.ACTIVE.name().equals(row.getStatus()))
                        .collect(Collectors.toMap(ProposalOutlineRequirement::getId, Function.identity()));

        // Mark entries create new rows, so only remove, retype and link ids are checked. An id
        // that is not active here means the client's draft is out of date, and it fails as a
        // conflict rather than as a bad argument.
        requireActive(referencedRequirementIds(changes), activeById);
        rejectChangesToRemovedRequirements(changes);
        // The remove list gets no repeat check; applyRemovals deduplicates it instead.
        rejectRepeats(changes.getLinks().stream().map(RequirementLinksDto::requirementId).toList(),
                "A requirement's links can only be given once per save");
        rejectRepeats(changes.getRetype().stream().map(RetypeRequirementDto::requirementId).toList(),
                "A requirement can only be retyped once per save");
        // Covers type ids from retypes and marks; marks without a type are left to the default
        // resolved in applyMarks.
        requireUsableTypes(workspaceId, typeIdsOf(changes));
        // Every id and clientKey in link and mark section references must name a section this save
        // keeps or adds.
        requireKnownSectionRefs(outline, existingSectionIds, sectionRefsOf(changes));
        requireKnownSourceDocuments(outlineId, workspaceId, changes.getMark());

        // The active map is kept so applyRetypes can read each row's current type and origin
        // without loading it again.
        return new RequirementChangePlan(outlineId, workspaceId, changes, activeById);
    }

    /**
     * Write a validated plan. Soft-deletes are checked against the number
     * of affected rows; a mismatch means an edit invalidated the plan.
     *
     * @param insertedIdByClientKey the section ids the section diff just
     *                              allocated, keyed by the save's
     *                              <code>clientKey</code>s
     */
    public void apply(RequirementChangePlan plan, Map<String, Integer> insertedIdByClientKey, String username) {
        if (plan.isEmpty()) {
            return;
        }
        OutlineRequirementChangesDto changes = plan.changes();
        // plan forbids removing and also retyping or relinking the same id, so removals cannot
        // undo the later steps. Marks run last and do not touch existing rows.
        applyRemovals(plan, changes.getRemove(), username);
        applyRetypes(plan, changes.getRetype(), username);
        applyLinks(plan, changes.getLinks(), insertedIdByClientKey);
        applyMarks(plan, changes.getMark(), insertedIdByClientKey, username);
    }

    private void applyRemovals(RequirementChangePlan plan, List<Integer> requestedIds, String username) {
        if (requestedIds.isEmpty()) {
            return;
        }
        // Deduplicating keeps the count comparison exact. For example, remove [7, 7, 9] becomes
        // [7, 9], and exactly 2 affected rows are expected.
        List<Integer> requirementIds = requestedIds.stream().distinct().toList();
        int removed = requirementRepository.batchSoftDelete(
                requirementIds, plan.outlineId(), plan.workspaceId(), username);
        // Fewer affected rows means a requirement was removed or left this outline after plan
        // loaded it.
        if (removed != requirementIds.size()) {
            throw new OutlineConflictException(OutlineErrorCode.STALE_REQUIREMENT_DRAFT);
        }
        // Links are deleted only after the soft-delete count has matched.
        linkRepository.deleteByRequirementIds(plan.outlineId(), plan.workspaceId(), requirementIds);
    }

    private void applyRetypes(RequirementChangePlan plan, List<RetypeRequirementDto> retypes, String username) {
        for (RetypeRequirementDto retype : retypes) {
            // Never null here, because requireActive checked every retype id against this same
            // map.
            ProposalOutlineRequirement current = plan.activeById().get(retype.requirementId());
            if (Objects.equals(retype.typeId(), current.getRequirementTypeId())) {
                continue; // no change, not even origin promotion
            }
            // A row the user added stays USER_ADDED. Any other origin, such as an extracted row,
            // becomes USER_EDITED once its type changes.
            String origin = RequirementOrigin.USER_ADDED.name().equals(current.getOrigin())
                    ? RequirementOrigin.USER_ADDED.name()
                    : RequirementOrigin.USER_EDITED.name();
            requirementRepository.updateType(retype.requirementId(), plan.workspaceId(),
                    retype.typeId(), origin, username);
        }
    }

    private void applyLinks(RequirementChangePlan plan, List<RequirementLinksDto> links,
                            Map<String, Integer> insertedIdByClientKey) {
        for (RequirementLinksDto link : links) {
            // Delete-then-insert makes each link entry the requirement's complete section set. An
            // entry with no ids and no keys therefore leaves the requirement unlinked.
            linkRepository.deleteByRequirementIds(plan.outlineId(), plan.workspaceId(), List.of(link.requirementId()));
            linkRepository.batchInsert(linkRows(link.requirementId(),
                    resolveSectionIds(link.sections(), insertedIdByClientKey)));
        }
    }

    private void applyMarks(RequirementChangePlan plan, List<MarkRequirementDto> marks,
                            Map<String, Integer> insertedIdByClientKey, String username) {
        if (marks.isEmpty()) {
            return;
        }
        // Counter first, rows after &#8212; one label range for all marks.
        int firstLabel = outlineRepository.allocateRequirementRefs(
                plan.outlineId(), plan.workspaceId(), marks.size());
        // The resolver is called at most once, with a null category, and only when at least one
        // mark lacks a type id.
        Integer defaultTypeId = marks.stream().anyMatch(mark -> mark.typeId() == null)
                ? typeResolver.resolve(plan.workspaceId(), null, username) : null;

        List<ProposalOutlineRequirement> rows = new ArrayList<>();
        for (int i = 0; i < marks.size(); i++) {
            rows.add(markedRow(plan, marks.get(i), firstLabel + i, defaultTypeId, username));
        }
        // The link loop below reads each row's id from this same list, so it depends on the rows
        // carrying their generated ids once this call returns.
        requirementRepository.batchInsert(rows);

        // Rows first, links second &#8212; item-requirement links reference the new ids.
        List<ProposalOutlineItemRequirement> newLinks = new ArrayList<>();
        for (int i = 0; i < marks.size(); i++) {
            // Marks and rows share index i, so mark i's sections link to the row created for mark
            // i.
            Set<Integer> sectionIds = resolveSectionIds(marks.get(i).sectionsOrNone(), insertedIdByClientKey);
            newLinks.addAll(linkRows(rows.get(i).getId(), sectionIds));
        }
        linkRepository.batchInsert(newLinks);
    }

    /**
     * The row a mark creates: a user-added, ACTIVE requirement whose
     * restated text and verbatim quote are both the marked paragraph text.
     */
    private static ProposalOutlineRequirement markedRow(RequirementChangePlan plan, MarkRequirementDto mark,
                                                        int label, Integer defaultTypeId, String username) {
        ProposalOutlineRequirement row = new ProposalOutlineRequirement();
        row.setProposalOutlineId(plan.outlineId());
        row.setWorkspaceId(plan.workspaceId());
        // The same allocated number serves as both the label and the sort position.
        row.setRefLabel("R" + label);
        row.setOrderIndex(label);
        row.setRestatedText(mark.text());
        row.setVerbatimQuote(mark.text());
        row.setSourceDocumentId(mark.sourceDocumentId());
        // A mark covers a single paragraph, so start and end are the same index.
        row.setParagraphIndexStart(mark.paragraphIndex());
        row.setParagraphIndexEnd(mark.paragraphIndex());
        row.setPageNumber(mark.pageNumber());
        row.setVerification(RequirementVerification.USER_PROVIDED.name());
        row.setOrigin(RequirementOrigin.USER_ADDED.name());
        row.setStatus(RequirementStatus.ACTIVE.name());
        // An explicit type on the mark wins; otherwise the shared default resolved in applyMarks
        // is used.
        row.setRequirementTypeId(mark.typeId() != null ? mark.typeId() : defaultTypeId);
        row.setCreatedBy(username);
        return row;
    }

    private static List<ProposalOutlineItemRequirement> linkRows(Integer requirementId, Set<Integer> sectionIds) {
        // Each section id yields one link row, and the set input means no requirement-section pair
        // repeats.
        return sectionIds.stream()
                .map(sectionId -> {
                    ProposalOutlineItemRequirement link = new ProposalOutlineItemRequirement();
                    link.setOutlineItemId(sectionId);
                    link.setRequirementId(requirementId);
                    return link;
                })
                .toList();
    }

    private static Set<Integer> resolveSectionIds(SectionRefsDto refs, Map<String, Integer> insertedIdByClientKey) {
        // The set keeps the given order and drops a section named twice. For example, id 40 given
        // directly and also through a key that resolves to 40 yields one link.
        Set<Integer> sectionIds = new LinkedHashSet<>(refs.ids());
        for (String clientKey : refs.clientKeys()) {
            Integer sectionId = insertedIdByClientKey.get(clientKey);
            // plan already accepted this key as a new section, so a missing id points to the
            // section insert, not to the request. It fails with IllegalStateException rather than
            // IllegalArgumentException.
            if (sectionId == null) {
                throw new IllegalStateException(
                        "Section clientKey " + clientKey + " was validated but never inserted");
            }
            sectionIds.add(sectionId);
        }
        return sectionIds;
    }

    // --- plan-phase checks ---

    private static Set<Integer> referencedRequirementIds(OutlineRequirementChangesDto changes) {
        // Gathered into a set, so an id that appears in several lists is checked once.
        return Stream.of(
                        changes.getRemove().stream(),
                        changes.getRetype().stream().map(RetypeRequirementDto::requirementId),
                        changes.getLinks().stream().map(RequirementLinksDto::requirementId))
                .flatMap(Function.identity())
                .collect(Collectors.toSet());
    }

    private static void requireActive(Set<Integer> requirementIds, Map<Integer, ProposalOutlineRequirement> activeById) {
        // An empty id set always passes.
        if (!activeById.keySet().containsAll(requirementIds)) {
            throw new OutlineConflictException(OutlineErrorCode.STALE_REQUIREMENT_DRAFT);
        }
    }

    /**
     * One save must not both remove a requirement and change it; such a
     * batch fails whole instead of half-applying.
     */
    private static void rejectChangesToRemovedRequirements(OutlineRequirementChangesDto changes) {
        Set<Integer> removed = new HashSet<>(changes.getRemove());
        boolean alsoRetyped = changes.getRetype().stream()
                .anyMatch(retype -> removed.contains(retype.requirementId()));
        boolean alsoLinked = changes.getLinks().stream()
                .anyMatch(link -> removed.contains(link.requirementId()));
        if (alsoRetyped || alsoLinked) {
            throw new IllegalArgumentException(
                    "A requirement cannot be removed and changed in the same save");
        }
    }

    private static void rejectRepeats(List<Integer> requirementIds, String message) {
        // Example: [4, 4] shrinks to a set of size 1 against a list of size 2, so the save is
        // rejected.
        if (new HashSet<>(requirementIds).size() != requirementIds.size()) {
            throw new IllegalArgumentException(message);
        }
    }

    private static Set<Integer> typeIdsOf(OutlineRequirementChangesDto changes) {
        // Null type ids are dropped, so only explicit ids are checked for existence and archive
        // state.
        return Stream.concat(
                        changes.getRetype().stream().map(RetypeRequirementDto::typeId),
                        changes.getMark().stream().map(MarkRequirementDto::typeId))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private void requireUsableTypes(Integer workspaceId, Set<Integer> typeIds) {
        if (typeIds.isEmpty()) {
            return;
        }
        // A null archived flag counts as not archived, because only Boolean.TRUE is filtered out.
        Set<Integer> usableTypeIds = typeRepository.findByIds(workspaceId, typeIds).stream()
                .filter(type -> !Boolean.TRUE.equals(type.getArchived()))
                .map(RequirementType::getId)
                .collect(Collectors.toSet());
        // Unknown and archived type ids both fail the subset test.
        if (!usableTypeIds.containsAll(typeIds)) {
            throw new OutlineConflictException(OutlineErrorCode.UNKNOWN_REQUIREMENT_TYPE);
        }
    }

    private static List<SectionRefsDto> sectionRefsOf(OutlineRequirementChangesDto changes) {
        return Stream.concat(
                        changes.getLinks().stream().map(RequirementLinksDto::sections),
                        changes.getMark().stream().map(MarkRequirementDto::sectionsOrNone))
                .toList();
    }

    private static void requireKnownSectionRefs(FlatOutlineStructureDto outline, Set<Integer> existingSectionIds,
                                                List<SectionRefsDto> refs) {
        // References may name existing sections the save keeps, or new
        // sections by their clientKey.
        List<FlatOutlineSectionDto> sections = outline != null && outline.getSections() != null
                ? outline.getSections() : List.of();
        // Only ids present both in the submitted sections and in the pre-save set can be
        // referenced. A section this save drops is absent from the submission, so a reference to
        // it fails.
        Set<Integer> keptSectionIds = sections.stream()
                .map(FlatOutlineSectionDto::getId)
                .filter(Objects::nonNull)
                .filter(existingSectionIds::contains)
                .collect(Collectors.toSet());
        // clientKeys are read only from sections without an id, which are the sections still to be
        // inserted.
        List<String> clientKeys = sections.stream()
                .filter(section -> section.getId() == null)
                .map(FlatOutlineSectionDto::getClientKey)
                .filter(Objects::nonNull)
                .toList();
        // A repeated key would make a reference ambiguous, so the whole save is rejected before
        // anything is written.
        if (clientKeys.size() != new HashSet<>(clientKeys).size()) {
            throw new IllegalArgumentException("Section clientKeys must be unique within a save");
        }
        Set<String> knownKeys = new HashSet<>(clientKeys);
        for (SectionRefsDto ref : refs) {
            // One unknown id or key in any reference fails the whole batch.
            if (!keptSectionIds.containsAll(ref.ids()) || !knownKeys.containsAll(ref.clientKeys())) {
                throw new IllegalArgumentException(
                        "Unknown section reference in requirement changes");
            }
        }
    }

    private void requireKnownSourceDocuments(Integer outlineId, Integer workspaceId, List<MarkRequirementDto> marks) {
        if (marks.isEmpty()) {
            return;
        }
        // Attached documents are matched by their nextgen document id, and each mark's
        // sourceDocumentId is compared against those.
        Set<Integer> documentIds = outlineDocumentRepository.findByOutlineId(outlineId, workspaceId).stream()
                .map(ProposalOutlineDocument::getNextgenDocumentId)
                .collect(Collectors.toSet());
        // Every marked paragraph must come from a document attached to this outline.
        if (!documentIds.containsAll(marks.stream().map(MarkRequirementDto::sourceDocumentId).toList())) {
            throw new IllegalArgumentException(
                    "A marked paragraph names a document that is not on this outline");
        }
    }
}
