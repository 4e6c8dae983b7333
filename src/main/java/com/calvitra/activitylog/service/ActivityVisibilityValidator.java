/*
 * Confirms that an activity's owner and the entity it points at can be reached from a given
 * workspace, and throws when they cannot. assertOwnerVisible handles the four owner kinds.
 * assertEntityVisible dispatches on entity type to a per-type check, and most of those also call
 * assertOwnerVisible and then tie the entity to that owner. The checks reuse lookup services and
 * repositories only for their throw-or-empty behaviour and discard any returned value. Unsupported
 * owner/entity pairings raise InvalidActivityTargetException, which keeps them apart from the
 * not-found case.
 */
package com.calvitra.activitylog.service;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.exception.ActivityTargetNotFoundException;
import com.calvitra.activitylog.exception.InvalidActivityTargetException;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisAcronymReportService;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.repository.ContractDetailSamGovRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.acronym.AcronymReportService;
import com.calvitra.nextgen.service.amendment.AmendmentContractService;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityService;
import com.calvitra.nextgen.service.amendment.AmendmentProposalService;
import com.calvitra.nextgen.service.amendment.MiscAnalysisAmendmentService;
import com.calvitra.nextgen.service.shredding.ContractShreddingService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingService;
import com.calvitra.technicalalignment.service.TaOwnerTypeActivityMapper;
import com.calvitra.technicalalignment.service.TechnicalAnalysisService;

import java.sql.SQLException;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Validates that an activity's owner and target entity are visible in the
 * caller's workspace. A missing or inaccessible target is rejected with
 * {@link ActivityTargetNotFoundException}.
 *
 * <p>The lookup exceptions thrown by the reused services ({@link SQLException},
 * {@link MiscAnalysisNotFoundException} and the like) are translated to
 * not-found here.
 */
@Service
@AllArgsConstructor
public class ActivityVisibilityValidator {

    /**
     * Injected through the Lombok constructor; each collaborator is used by a single check below,
     * so changing a check means changing only its own dependency.
     */
    private final NextgenEntityManager nextgenEntityManager;
    private final ContractDetailSamGovRepository contractDetailSamGovRepository;
    private final ProposalShreddingService proposalShreddingService;
    private final OpportunityShreddingService opportunityShreddingService;
    private final MiscAnalysisShreddingService miscAnalysisShreddingService;
    private final ContractShreddingService contractShreddingService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final TechnicalAnalysisService technicalAnalysisService;
    private final AmendmentProposalService amendmentProposalService;
    private final AmendmentOpportunityService amendmentOpportunityService;
    private final MiscAnalysisAmendmentService miscAnalysisAmendmentService;
    private final AmendmentContractService amendmentContractService;
    private final AcronymReportService acronymReportService;
    private final MiscAnalysisAcronymReportService miscAnalysisAcronymReportService;
    private final MatrixShredRunRepository matrixShredRunRepository;

    /**
     * Returns normally when the owner is reachable from workspaceId. Contracts go through a
     * workspace-scoped repository lookup, and the other three owner kinds go through the nextgen
     * entity access check.
     */
    public void assertOwnerVisible(int workspaceId, ActivityEntityType ownerType, int ownerId) {
        try {
            switch (ownerType) {
                case CONTRACT -> assertContractVisible(workspaceId, ownerId);
                // Maps by constant name, so PROPOSAL, OPPORTUNITY and MISC_ANALYSIS must exist
                // under the same names in EntityTypeEnum, or valueOf throws
                // IllegalArgumentException.
                case PROPOSAL, OPPORTUNITY, MISC_ANALYSIS ->
                    nextgenEntityManager.validateNextgenEntityAccess(
                        workspaceId, ownerId, EntityTypeEnum.valueOf(ownerType.name()));
                // Entity-only kinds such as SHRED_REPORT or DOCUMENT are not valid owners and are
                // reported as an invalid target, not as missing.
                default -> throw new InvalidActivityTargetException("Invalid owner type: " + ownerType);
            }
        } catch (SQLException | MiscAnalysisNotFoundException e) {
            // Collapses the checked lookup failures into the single not-found signal, carrying the
            // owner type and id the caller asked about.
            throw new ActivityTargetNotFoundException(ownerType, ownerId);
        }
    }

    /**
     * The lookup takes both workspaceId and contractId, so a contract that exists in another
     * workspace yields null here just like a missing one.
     */
    private void assertContractVisible(int workspaceId, int contractId) {
        if (contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId) == null) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.CONTRACT, contractId);
        }
    }

    /**
     * Asserts the entity exists for the given owner in this workspace.
     *
     * <p>The {@code SHRED_REPORT}/{@code AMENDMENT}/{@code ACRONYM_REPORT}
     * branches use {@code ownerType} directly as their type switch.
     */
    public void assertEntityVisible(int workspaceId, ActivityEntityType entityType, int entityId,
                                    ActivityEntityType ownerType, int ownerId) {
        // Each branch passes the owner pair along because most entity kinds are only meaningful
        // relative to their owner.
        switch (entityType) {
            case SHRED_REPORT -> assertShredReportVisible(workspaceId, ownerType, ownerId, entityId);
            case AMENDMENT -> {
                // The amendment lookup receives no workspace id, so the workspace scope for this
                // branch comes only from the assertOwnerVisible call that follows.
                assertAmendmentVisible(ownerType, ownerId, entityId);
                assertOwnerVisible(workspaceId, ownerType, ownerId);
            }
            case ACRONYM_REPORT -> {
                // As with amendments, the report lookup is not given the workspace; the owner
                // check on the next line supplies it.
                assertAcronymReportVisible(ownerType, ownerId, entityId);
                assertOwnerVisible(workspaceId, ownerType, ownerId);
            }
            // Outlines have no lookup of their own: entityId is not checked and only the owner is
            // verified.
            case OUTLINE -> assertOwnerVisible(workspaceId, ownerType, ownerId);
            case TECHNICAL_ALIGNMENT -> assertTechnicalAlignmentVisible(workspaceId, ownerType, ownerId, entityId);
            // Documents are checked by workspace alone; the owner type and id are not consulted.
            case DOCUMENT -> assertDocumentVisible(workspaceId, entityId);
            case MATRIX_SHRED -> assertMatrixShredVisible(workspaceId, ownerType, ownerId, entityId);
            // Any entity kind without a branch here is rejected as an invalid target.
            default -> throw new InvalidActivityTargetException("Invalid entity type: " + entityType);
        }
    }

    private void assertMatrixShredVisible(int workspaceId, ActivityEntityType ownerType, int ownerId, int entityId) {
        // Resolve the owner first (throws if it isn't in this workspace), then
        // require this run to belong to that exact owner, by type and id.
        assertOwnerVisible(workspaceId, ownerType, ownerId);
        // The progress row is fetched by run id within the workspace. getActivityEntityType
        // converts the stored owner type so it can be compared with ownerType. For example, run 42
        // owned by PROPOSAL 7 fails for ownerType OPPORTUNITY with ownerId 7, because the types
        // differ. An empty lookup maps to false and therefore to not-found.
        boolean runOnThisOwner = matrixShredRunRepository.findProgressRow(entityId, workspaceId)
            .map(p -> p.owner().type().getActivityEntityType() == ownerType
                && p.owner().id() == ownerId)
            .orElse(false);
        if (!runOnThisOwner) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.MATRIX_SHRED, entityId);
        }
    }

    /**
     * Unlike the other owner-bound checks, this one does not call assertOwnerVisible. workspaceId,
     * ownerId and reportId are handed straight to the owner-specific shredding service.
     */
    private void assertShredReportVisible(int workspaceId, ActivityEntityType ownerType, int ownerId, int reportId) {
        try {
            // The services signal a missing report by throwing; translate to not-found.
            switch (ownerType) {
                // The returned report is discarded; only whether the call throws matters.
                case CONTRACT -> contractShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case PROPOSAL -> proposalShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case OPPORTUNITY -> opportunityShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case MISC_ANALYSIS -> miscAnalysisShreddingService.getShredReport(workspaceId, ownerId, reportId);
                // Only the four owner kinds listed above can own shred reports.
                default -> throw new InvalidActivityTargetException("Shred reports cannot be owned by " + ownerType);
            }
        } catch (SQLException | DictionaryNotFoundException | ValidateException
                 | ReportNotFoundException | DocumentNotFoundException e) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.SHRED_REPORT, reportId);
        }
    }

    /**
     * Takes no workspace id; see the AMENDMENT branch in assertEntityVisible for where workspace
     * scoping happens.
     */
    private void assertAmendmentVisible(ActivityEntityType ownerType, int ownerId, int reportId) {
        try {
            // The amendment report services throw SQLException for a missing
            // report; translate to the generic not-found here.
            switch (ownerType) {
                case CONTRACT -> amendmentContractService.getReport(ownerId, reportId);
                case PROPOSAL -> amendmentProposalService.getReport(ownerId, reportId);
                case OPPORTUNITY -> amendmentOpportunityService.getReport(ownerId, reportId);
                case MISC_ANALYSIS -> miscAnalysisAmendmentService.getReport(ownerId, reportId);
                default -> throw new InvalidActivityTargetException("Amendment reports cannot be owned by " + ownerType);
            }
        } catch (SQLException e) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.AMENDMENT, reportId);
        }
    }

    /**
     * Only proposals and misc analyses can own acronym reports. A contract or opportunity owner is
     * rejected as an invalid pairing before any lookup runs.
     */
    private void assertAcronymReportVisible(ActivityEntityType ownerType, int ownerId, int reportId) {
        NextgenAcronymReport report = switch (ownerType) {
            case PROPOSAL -> acronymReportService.getReport(ownerId, reportId);
            case MISC_ANALYSIS -> miscAnalysisAcronymReportService.getReport(ownerId, reportId);
            default -> throw new InvalidActivityTargetException("Acronym reports cannot be owned by " + ownerType);
        };
        // A null report means it was not found for this owner.
        if (report == null) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.ACRONYM_REPORT, reportId);
        }
    }

    /**
     * The owner is verified first, so a foreign or missing owner fails as an owner not-found
     * before the analysis is even fetched.
     */
    private void assertTechnicalAlignmentVisible(int workspaceId, ActivityEntityType ownerType, int ownerId, int analysisId) {
        assertOwnerVisible(workspaceId, ownerType, ownerId);
        // The analysis is fetched by id alone. The owner type and id comparison below is therefore
        // what binds it to the owner verified above.
        TaAnalyses analysis = technicalAnalysisService.findAnalysisById(analysisId)
            .orElseThrow(() -> new ActivityTargetNotFoundException(ActivityEntityType.TECHNICAL_ALIGNMENT, analysisId));
        // Require the analysis to belong to this owner, by type and id.
        if (!Objects.equals(analysis.getOwnerId(), ownerId)
                || TaOwnerTypeActivityMapper.resolve(analysis.getOwnerType()).entityType() != ownerType) {
            throw new ActivityTargetNotFoundException(ActivityEntityType.TECHNICAL_ALIGNMENT, analysisId);
        }
    }

    private void assertDocumentVisible(int workspaceId, int documentId) {
        // The lookup is scoped to the workspace, so a document from another workspace gives an
        // empty Optional and is reported as not found.
        nextgenDocumentRepository.findDocumentInWorkspace(workspaceId, documentId)
            .orElseThrow(() -> new ActivityTargetNotFoundException(ActivityEntityType.DOCUMENT, documentId));
    }
}
