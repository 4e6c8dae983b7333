/*
 * Checks whether an opportunity, proposal, contract, misc analysis or proposal outline item exists
 * in a given workspace, and decides which of several candidate workspaces a request should be
 * resolved against. validateNextgenEntityAccess picks a repository by entity type and signals
 * absence by throwing SQLException or MiscAnalysisNotFoundException. resolveWorkspaceForEntity
 * puts the context's current workspace first in the candidate list and turns those exceptions into
 * booleans. It can also require that a report or document sub-entity exists in the same workspace,
 * and returns an accessible, notFound or forbidden resolution. The only state shared between calls
 * is the request context from ContextManagerService, which supplies the current workspace id and
 * username.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.SubEntityTypeEnum;
import com.calvitra.nextgen.dto.EntityWorkspaceResolution;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.factory.NextGenContractServiceFactory;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAcronymReportRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.repository.ContractDetailSamGovRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.utils.SystemUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class NextgenEntityManager {
    /**
     * Final fields are filled through the constructor that RequiredArgsConstructor generates.
     */
    private final OpportunityRepository opportunityRepository;
    private final ProposalRepository proposalRepository;
    private final MiscAnalysisRepository miscAnalysisRepository;
    private final ProposalOutlineItemRepository proposalOutlineItemRepository;
    private final NextGenContractServiceFactory nextGenContractServiceFactory;
    private final ContextManagerService contextManagerService;
    /**
     * These fields are not final, so the generated constructor leaves them out; Spring injects
     * them as lazy proxies that resolve the real bean on first use.
     */
    @Lazy @Autowired private ContractDetailSamGovRepository contractDetailSamGovRepository;
    @Lazy @Autowired private NextgenDocumentRepository nextgenDocumentRepository;
    @Lazy @Autowired private OpportunityShreddingReportRepository opportunityShreddingReportRepository;
    @Lazy @Autowired private ProposalShreddingReportRepository proposalShreddingReportRepository;
    @Lazy @Autowired private MiscAnalysisShreddingReportRepository miscAnalysisShreddingReportRepository;
    @Lazy @Autowired private AmendmentRepository amendmentRepository;
    @Lazy @Autowired private AcronymReportRepository acronymReportRepository;
    @Lazy @Autowired private MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository;

    /**
     * Checks only opportunities, against the workspace of the current request context.
     */
    public void validateNextgenEntityAccess(int opportunityId) throws SQLException {
        validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), opportunityId, EntityTypeEnum.OPPORTUNITY);
    }

    /**
     * Returns normally when the entity is found and throws when it is not. The outline-item lookup
     * takes the entity id before the workspace id, unlike the other lookups. Types with no branch
     * throw IllegalArgumentException, which isAccessibleInWorkspace does not catch, so that
     * exception also propagates out of resolveWorkspaceForEntity.
     */
    public void validateNextgenEntityAccess(Integer workspaceId, int entityId, EntityTypeEnum entityTypeEnum) throws SQLException {
        switch (entityTypeEnum) {
            case OPPORTUNITY -> opportunityRepository.getOpportunity(workspaceId, entityId)
                    .orElseThrow(() -> new SQLException("Tracked opportunity not found"));
            case PROPOSAL -> validateProposalAccess(workspaceId, entityId);
            case CONTRACT -> validateContractAccess(workspaceId, entityId);
            case MISC_ANALYSIS -> miscAnalysisRepository.findById(workspaceId, entityId)
                    .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, entityId));
            case PROPOSAL_OUTLINE_ITEM -> proposalOutlineItemRepository.findById(entityId, workspaceId)
                    .orElseThrow(() -> new SQLException("Proposal outline item not found"));
            default -> throw new IllegalArgumentException("Invalid entity type: " + entityTypeEnum);
        }
    }

    public void validateProposalAccess(int proposalId) throws SQLException {
        validateProposalAccess(contextManagerService.getContext().getWorkspaceId(), proposalId);
    }
    /**
     * getFullProposal returning null is the only not-found signal checked here.
     */
    public void validateProposalAccess(Integer workspaceId, int proposalId) throws SQLException {
        if (proposalRepository.getFullProposal(workspaceId, proposalId) == null) {
            throw new SQLException("Proposal not found");
        }
    }

    /**
     * Always uses the US_GOV_CON contract service. That service reports a missing contract with
     * IllegalArgumentException, which is rethrown as SQLException so callers deal with a single
     * not-found type.
     */
    private void validateContractAccess(int workspaceId, int contractId) throws SQLException {
        try {
            nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON)
                    .getContract(workspaceId, contractId);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Contract not found");
        }
    }

    /**
     * Resolves without a sub-entity check.
     */
    public EntityWorkspaceResolution resolveWorkspaceForEntity(List<Integer> candidateWorkspaceIds,
            int entityId,
            EntityTypeEnum entityTypeEnum) {
        return resolveWorkspaceForEntity(candidateWorkspaceIds, entityId, entityTypeEnum, null, null);
    }

    /**
     * Example: candidates [3, 7], current workspace 7, opportunity present only in 3. The
     * prioritized order is [7, 3]; 7 fails validation and 3 passes, so the result is
     * accessible(3). When a sub-entity type is given, subEntityId must be non-null because
     * subEntityExists takes an int.
     */
    public EntityWorkspaceResolution resolveWorkspaceForEntity(List<Integer> candidateWorkspaceIds,
            int entityId,
            EntityTypeEnum entityTypeEnum,
            SubEntityTypeEnum subEntityTypeEnum,
            Integer subEntityId) {
        List<Integer> prioritized = prioritizeCurrentWorkspace(candidateWorkspaceIds);

        // Prefer a workspace that has both the parent and, when given, the sub-entity.
        Optional<Integer> accessibleWorkspace = subEntityTypeEnum == null
                ? prioritized.stream().filter(workspaceId -> isAccessibleInWorkspace(workspaceId, entityId, entityTypeEnum)).findFirst()
                : prioritized.stream()
                        .filter(workspaceId -> isAccessibleInWorkspace(workspaceId, entityId, entityTypeEnum))
                        .filter(workspaceId -> subEntityExists(workspaceId, entityId, entityTypeEnum, subEntityTypeEnum, subEntityId))
                        .findFirst();
        if (accessibleWorkspace.isPresent()) {
            return EntityWorkspaceResolution.accessible(accessibleWorkspace.get());
        }

        // The parent is reachable but no reachable workspace also holds the sub-entity, so the
        // result is notFound rather than forbidden.
        if (subEntityTypeEnum != null && prioritized.stream()
                .anyMatch(workspaceId -> isAccessibleInWorkspace(workspaceId, entityId, entityTypeEnum))) {
            return EntityWorkspaceResolution.notFound();
        }

        // Outside cloud mode, an entity that exists in a workspace the caller cannot reach is
        // reported as forbidden. In cloud mode this step is skipped, and types that
        // existsInAnyWorkspace does not handle also fall through to notFound.
        if (!SystemUtils.isCloudMode() && existsInAnyWorkspace(entityId, entityTypeEnum)) {
            return EntityWorkspaceResolution.forbidden();
        }

        return EntityWorkspaceResolution.notFound();
    }

    /**
     * Moves the current workspace to the front without changing the caller's list. Because
     * currentWorkspaceId is an Integer, remove deletes by value, not by index. Example: [3, 7, 9]
     * with current 7 becomes [7, 3, 9]. When the current id is null or not among the candidates,
     * the original list is returned as is.
     */
    private List<Integer> prioritizeCurrentWorkspace(List<Integer> candidateWorkspaceIds) {
        Integer currentWorkspaceId = contextManagerService.getContext().getWorkspaceId();
        if (currentWorkspaceId != null && candidateWorkspaceIds.contains(currentWorkspaceId)) {
            List<Integer> prioritized = new ArrayList<>(candidateWorkspaceIds);
            prioritized.remove(currentWorkspaceId);
            prioritized.add(0, currentWorkspaceId);
            return prioritized;
        }
        return candidateWorkspaceIds;
    }

    /**
     * Only the two not-found exceptions become false; any other exception from validation
     * propagates.
     */
    private boolean isAccessibleInWorkspace(int workspaceId, int entityId, EntityTypeEnum entityTypeEnum) {
        try {
            validateNextgenEntityAccess(workspaceId, entityId, entityTypeEnum);
            return true;
        } catch (SQLException | MiscAnalysisNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Checks existence by id alone, ignoring the workspace, so it cannot confirm access and is
     * used only to choose forbidden over notFound.
     */
    private boolean existsInAnyWorkspace(int entityId, EntityTypeEnum entityTypeEnum) {
        return switch (entityTypeEnum) {
            case OPPORTUNITY -> opportunityRepository.existsById(entityId);
            case PROPOSAL -> proposalRepository.existsById(entityId);
            case CONTRACT -> contractDetailSamGovRepository.existsById(entityId);
            case MISC_ANALYSIS -> miscAnalysisRepository.existsById(entityId);
            default -> false;
        };
    }

    /**
     * The switch expression has no default, so it must cover every SubEntityTypeEnum constant.
     * Documents are matched by id and workspace only; the parent entity is not consulted.
     */
    private boolean subEntityExists(int workspaceId,
            int parentEntityId,
            EntityTypeEnum parentEntityTypeEnum,
            SubEntityTypeEnum subEntityTypeEnum,
            int subEntityId) {
        return switch (subEntityTypeEnum) {
            case DOCUMENT -> nextgenDocumentRepository.findByIdAndWorkspace(subEntityId, workspaceId) != null;
            case SHREDDING_REPORT -> shreddingReportExists(workspaceId, parentEntityId, parentEntityTypeEnum, subEntityId);
            case AMENDMENT_REPORT -> amendmentReportExists(workspaceId, parentEntityId, parentEntityTypeEnum, subEntityId);
            case ACRONYM_REPORT -> acronymReportExists(workspaceId, parentEntityId, parentEntityTypeEnum, subEntityId);
        };
    }

    /**
     * Repositories that report a missing report or misc analysis by throwing are mapped to false
     * here, the same as a null result. Parents such as contracts have no shredding report, so they
     * always give false.
     */
    private boolean shreddingReportExists(int workspaceId, int parentEntityId, EntityTypeEnum parentEntityTypeEnum, int reportId) {
        try {
            return switch (parentEntityTypeEnum) {
                case OPPORTUNITY -> opportunityShreddingReportRepository.fetchOpportunityShredReport(workspaceId, parentEntityId, reportId) != null;
                case PROPOSAL -> proposalShreddingReportRepository.fetchProposalShredReport(workspaceId, parentEntityId, reportId) != null;
                case MISC_ANALYSIS -> miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReport(workspaceId, parentEntityId, reportId) != null;
                default -> false;
            };
        } catch (ReportNotFoundException | MiscAnalysisNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The username from the current context is passed to every amendment lookup, so the result
     * depends on who is asking.
     */
    private boolean amendmentReportExists(int workspaceId, int parentEntityId, EntityTypeEnum parentEntityTypeEnum, int reportId) {
        String username = contextManagerService.getContext().getUsername();
        try {
            return switch (parentEntityTypeEnum) {
                case OPPORTUNITY -> amendmentRepository.getOpportunityReport(parentEntityId, reportId, workspaceId, username) != null;
                case PROPOSAL -> amendmentRepository.getProposalReport(parentEntityId, reportId, workspaceId, username) != null;
                case MISC_ANALYSIS -> amendmentRepository.getMiscAnalysisReport(parentEntityId, reportId, workspaceId, username) != null;
                default -> false;
            };
        } catch (SQLException ignored) {
            return false;
        }
    }

    /**
     * Only proposals and misc analyses have acronym reports here; any other parent type, including
     * opportunities, gives false.
     */
    private boolean acronymReportExists(int workspaceId, int parentEntityId, EntityTypeEnum parentEntityTypeEnum, int reportId) {
        return switch (parentEntityTypeEnum) {
            case PROPOSAL -> acronymReportRepository.getReport(parentEntityId, reportId, workspaceId) != null;
            case MISC_ANALYSIS -> miscAnalysisAcronymReportRepository.getReport(parentEntityId, reportId, workspaceId) != null;
            default -> false;
        };
    }

}
