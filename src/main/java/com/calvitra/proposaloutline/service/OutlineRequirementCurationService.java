/*
 * Reads and hand-edits the requirement list of the outline that belongs to an owner. Each call
 * first turns the owner type and id into the outline through requireOutline. Adding, updating and
 * removing additionally pass requireOutlineAtGate2, then write the requirement row, then touch the
 * outline's modified date. Requirement ids are accepted only when the row belongs to the resolved
 * outline and is not REMOVED. Results go back through dtoMapper together with the workspace id.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.proposaloutline.dto.CreateOutlineRequirementRequestDto;
import com.calvitra.proposaloutline.dto.OutlineRequirementDto;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.RequirementOrigin;
import com.calvitra.proposaloutline.dto.RequirementStatus;
import com.calvitra.proposaloutline.dto.RequirementVerification;
import com.calvitra.proposaloutline.dto.UpdateOutlineRequirementRequestDto;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.owner.OutlineOwner;
import com.calvitra.proposaloutline.owner.OutlineOwnerResolverRegistry;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manual curation of an outline's requirements list. The three mutations
 * refuse outside <code>AWAITING_REQ_REVIEW</code> with a typed
 * <code>NOT_AT_GATE</code> conflict; the read side
 * ({@link #listRequirements}) is ungated.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineRequirementCurationService {

    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineRequirementRepository requirementRepository;
    private final OutlineOwnerResolverRegistry ownerResolverRegistry;
    private final RequirementTypeResolver typeResolver;
    /**
     * Converts requirement rows into DTOs; every call also passes it the workspace id.
     */
    private final OutlineRequirementDtoMapper dtoMapper;

    /** The outline's requirements, readable at any processing status. */
    public List<OutlineRequirementDto> listRequirements(String ownerType, Integer ownerId, Integer workspaceId) {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        // No status filter is applied here; rows come back as findByOutlineId returns them.
        return dtoMapper.toDtos(workspaceId, requirementRepository.findByOutlineId(outline.getId(), workspaceId));
    }

    /**
     * The user adds a requirement by hand. The row is created without any
     * section link.
     */
    @Transactional
    public OutlineRequirementDto addRequirement(String ownerType, Integer ownerId,
                                                CreateOutlineRequirementRequestDto request,
                                                Integer workspaceId, String username) {
        ProposalOutline outline = requireOutlineAtGate2(ownerType, ownerId, workspaceId);
        // The request's category is turned into a type id, with the username passed along as in
        // the mark path.
        int typeId = typeResolver.resolve(workspaceId, request.category(), username);
        // One number serves as both label and order, so 7 gives label "R7" at order index 7.
        int number = outlineRepository.allocateRequirementRef(outline.getId(), workspaceId);
        ProposalOutlineRequirement created =
                requirementRepository.create(newUserAddedRow(outline.getId(), workspaceId, number, typeId, request, username));
        // Every mutation bumps the outline's modified date after its row write succeeds.
        outlineRepository.touchModifiedDate(outline.getId());
        return dtoMapper.toDto(workspaceId, created);
    }

    /**
     * A USER_ADDED row is born ACTIVE and USER_PROVIDED, with no source
     * document or paragraph.
     */
    private static ProposalOutlineRequirement newUserAddedRow(Integer outlineId, Integer workspaceId, int number,
                                                              int typeId, CreateOutlineRequirementRequestDto request,
                                                              String username) {
        ProposalOutlineRequirement row = new ProposalOutlineRequirement();
        row.setProposalOutlineId(outlineId);
        row.setWorkspaceId(workspaceId);
        row.setRefLabel("R" + number);
        row.setOrderIndex(number);
        row.setRestatedText(request.restatedText());
        row.setRequirementTypeId(typeId);
        row.setVerification(RequirementVerification.USER_PROVIDED.name());
        row.setOrigin(RequirementOrigin.USER_ADDED.name());
        row.setStatus(RequirementStatus.ACTIVE.name());
        row.setCreatedBy(username);
        return row;
    }

    /**
     * Edits the text and type of a requirement. An edited row that was not
     * added by the user is marked USER_EDITED.
     */
    @Transactional
    public OutlineRequirementDto updateRequirement(String ownerType, Integer ownerId, Integer requirementId,
                                                   UpdateOutlineRequirementRequestDto request,
                                                   Integer workspaceId, String username) {
        ProposalOutline outline = requireOutlineAtGate2(ownerType, ownerId, workspaceId);
        ProposalOutlineRequirement row = requireOwnedRequirement(outline, requirementId, workspaceId);
        // Text and type are both replaced from the request on every update, even when only one of
        // them differs.
        row.setRestatedText(request.restatedText());
        row.setRequirementTypeId(typeResolver.resolve(workspaceId, request.category(), username));
        row.setModifiedBy(username);
        // A USER_ADDED row keeps that origin after an edit; an extracted row becomes USER_EDITED.
        if (!RequirementOrigin.USER_ADDED.name().equals(row.getOrigin())) {
            row.setOrigin(RequirementOrigin.USER_EDITED.name());
        }
        requirementRepository.update(row, workspaceId);
        outlineRepository.touchModifiedDate(outline.getId());
        return dtoMapper.toDto(workspaceId, row);
    }

    /** The user removes a requirement &#8212; a soft delete. */
    public void removeRequirement(String ownerType, Integer ownerId, Integer requirementId, Integer workspaceId) {
        ProposalOutline outline = requireOutlineAtGate2(ownerType, ownerId, workspaceId);
        // Called only for its checks: a foreign, removed or missing id fails as not found before
        // the delete runs.
        requireOwnedRequirement(outline, requirementId, workspaceId);
        // Zero affected rows means the row was no longer there to delete, which is reported as not
        // found as well.
        if (requirementRepository.softDelete(requirementId, workspaceId) == 0) {
            throw new OutlineNotFoundException("Requirement not found: " + requirementId);
        }
        outlineRepository.touchModifiedDate(outline.getId());
    }

    /** A requirement of another outline, or a removed one, is reported as
     * not found, the same as a missing id. */
    private ProposalOutlineRequirement requireOwnedRequirement(ProposalOutline outline, Integer requirementId,
                                                               Integer workspaceId) {
        ProposalOutlineRequirement row = requirementRepository.findById(requirementId, workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException("Requirement not found: " + requirementId));
        // Checking the outline hides other outlines' requirements behind the same not-found
        // message as a missing id.
        if (!row.getProposalOutlineId().equals(outline.getId())
                || RequirementStatus.REMOVED.name().equals(row.getStatus())) {
            throw new OutlineNotFoundException("Requirement not found: " + requirementId);
        }
        return row;
    }

    /** Mutations are only allowed while the outline awaits requirement review. */
    private ProposalOutline requireOutlineAtGate2(String ownerType, Integer ownerId, Integer workspaceId) {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        // The status is compared in its database string form.
        if (!ProcessingStatus.AWAITING_REQ_REVIEW.toDbString().equals(outline.getProcessingStatus())) {
            throw new OutlineConflictException(OutlineErrorCode.NOT_AT_GATE);
        }
        return outline;
    }

    private ProposalOutline requireOutline(String ownerType, Integer ownerId, Integer workspaceId) {
        // The owner is resolved through the registry, and the outline is then found by the
        // resolved owner's type string and id, not by the raw input.
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        OutlineOwner owner = ownerResolverRegistry.resolve(type, ownerId, workspaceId);
        return outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .orElseThrow(() -> new OutlineNotFoundException(
                        "No outline for " + ownerType + " " + ownerId));
    }
}
