/*
 * Carries out MCP shredding actions on top of McpResolverService: adding pasted content as a
 * document under an already-resolved entity, and listing the entities a caller can shred into.
 * addCurrentDocument expects a McpResolvedShredContext whose target already has an entity id. It
 * picks the matching editor service through mcpResolverService and creates the document tagged
 * with the MCP source. The three list methods each cap results at MAX_ENTITY_RESULTS and reduce
 * items to McpEntitySummary id-and-label pairs.
 */
package com.calvitra.mcp.service;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpAnalysisTarget;
import com.calvitra.mcp.dto.McpEntitySummary;
import com.calvitra.mcp.dto.McpExecutionContext;
import com.calvitra.mcp.dto.McpResolvedShredContext;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.kanban.service.ProposalKanbanService;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisService;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
@Slf4j
public class McpShreddingService {

  private final McpResolverService mcpResolverService;
  private final MiscAnalysisService miscAnalysisService;
  private final OpportunityService opportunityService;
  private final ProposalKanbanService proposalKanbanService;

  /**
   * Sort column name passed to miscAnalysisService.list when listing misc analyses.
   */
  public static final String UPDATED_DATE = "updated_date";
  /**
   * Upper bound passed to each list query, so a workspace with 50 proposals yields only 20
   * summaries.
   */
  public static final int MAX_ENTITY_RESULTS = 20;

  public DocumentEditor addCurrentDocument(
      McpResolvedShredContext resolved, String documentName, String documentContent)
      throws Exception {
    // Empty or blank content is rejected before any lookup or service call.
    if (documentContent == null || documentContent.isBlank()) {
      throw new McpInvalidContextException("Current document content cannot be empty");
    }

    McpExecutionContext execution = resolved.executionContext();
    McpAnalysisTarget target = resolved.analysisTarget();

    // A not-yet-created misc analysis, with a null id, is rejected here rather than created; the
    // target must be resolved to a real entity first.
    if (target.entityId() == null) {
      throw new McpInvalidContextException("An analysis target must exist before creating the document");
    }

    // A null or blank name falls back to "Current Document", and any other name is trimmed.
    String actualDocumentName =
        documentName == null || documentName.isBlank() ? "Current Document" : documentName.trim();

    // Throws McpInvalidContextException for a type without an editor service, before anything is
    // created.
    DocumentEditorService documentEditorService =
        mcpResolverService.resolveDocumentEditorService(target.type());
    return documentEditorService.createUploadedDocument(
        execution.workspaceId(),
        target.entityId(),
        actualDocumentName,
        documentContent,
        null,
        DocumentEditorSourceEnum.MCP);
  }

  /**
   * Returns up to {@link #MAX_ENTITY_RESULTS} of the workspace's Misc Analyses, ordered by
   * last-updated desc.
   *
   * @param workspaceId the workspace to scope by
   * @return id + name per misc analysis, most-recently-updated first
   * @throws SQLException if the query fails
   */
  public List<McpEntitySummary> listMiscAnalyses(Integer workspaceId) throws SQLException {
    // Misc analyses map their name into the summary, while opportunities and proposals below map
    // their title.
    return miscAnalysisService
        .list(UPDATED_DATE, "DESC", "", workspaceId, MAX_ENTITY_RESULTS)
        .stream()
        .map(item -> new McpEntitySummary(item.getId(), item.getName()))
        .toList();
  }

  /**
   * Returns up to {@link #MAX_ENTITY_RESULTS} of the workspace's tracked Opportunities.
   *
   * @param workspaceId the workspace to scope by
   * @return id + title per tracked Opportunity
   */
  public List<McpEntitySummary> listTrackedOpportunities(Integer workspaceId) {
    return opportunityService
        .findTrackedSummariesForWorkspace(workspaceId, MAX_ENTITY_RESULTS)
        .stream()
        .map(item -> new McpEntitySummary(item.getId(), item.getTitle()))
        .toList();
  }

  /**
   * Returns up to {@link #MAX_ENTITY_RESULTS} of the workspace's Proposals, ordered by started
   * date desc.
   *
   * @param workspaceId the workspace to scope by
   * @return id + title per proposal, most-recently-started first
   * @throws SQLException if the query fails
   */
  public List<McpEntitySummary> listProposals(Integer workspaceId) throws SQLException {
    // Proposals are sorted by a "startedDate" literal, unlike the shared UPDATED_DATE constant
    // used for misc analyses.
    List<ProposalListItem> items =
        proposalKanbanService.getProposalsForListView(
            "startedDate", "DESC", workspaceId, MAX_ENTITY_RESULTS);
    return items.stream()
        .map(item -> new McpEntitySummary(item.getId(), item.getTitle()))
        .toList();
  }
}
