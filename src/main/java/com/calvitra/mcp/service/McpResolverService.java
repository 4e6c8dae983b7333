/*
 * Resolves and validates what an MCP tool call works on: the caller's workspace and dictionary,
 * the entity to shred into, the document, and the per-type services, event values and report
 * names. resolveShredContext chains the steps. It calls resolveExecutionContext, then either
 * resolveTargetForDocument or resolveAnalysisTarget, then the per-type switches and
 * resolveDocument, and packs the results into one McpResolvedShredContext that resolveShredName
 * and ensureAnalysisTargetExists later read. The current user and fallback workspace come from
 * contextManagerService, and resolveExecutionContext writes the validated workspace back into that
 * context, so later reads of the context see it. The remaining methods check job and upload
 * ownership and expose values from the request, session and context.
 */
package com.calvitra.mcp.service;

import com.calvitra.collection.service.ConnectorService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpAnalysisTarget;
import com.calvitra.mcp.dto.McpExecutionContext;
import com.calvitra.mcp.dto.McpResolvedShredContext;
import com.calvitra.mcp.exception.McpAccessDeniedException;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.exception.McpInvalidReportNameException;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.miscanalysis.domain.CreateMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisService;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.repository.OpportunityDocsRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.service.NextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorService;
import com.calvitra.nextgen.service.documenteditor.MiscAnalysisDocumentEditorService;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorService;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingService;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.security.WorkspaceService;
import com.calvitra.workers.AsyncJob;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpResolverService {

  /**
   * The entity types resolveAnalysisTarget accepts. These are exactly the cases the switches below
   * handle, so a type that passes this check also resolves to a shredding service, an
   * IntercomEvents value, an event code and an editor service.
   */
  private static final Set<EntityTypeEnum> SUPPORTED_SHRED_TARGETS =
      Set.of(EntityTypeEnum.MISC_ANALYSIS, EntityTypeEnum.OPPORTUNITY, EntityTypeEnum.PROPOSAL);

  private static final String UNSUPPORTED_MCP_SHREDDING_TARGET =
      "Unsupported MCP shredding target: ";

  private final ContextManagerService contextManagerService;

  @Qualifier("SecurityWorkspaceService")
  private final WorkspaceService workspaceService;

  private final DictionaryService dictionaryService;

  private final NextgenEntityManager nextgenEntityManager;

  private final NextGenDocumentService nextGenDocumentService;

  private final MiscAnalysisService miscAnalysisService;

  private final ConnectorService connectorService;

  /**
   * These collaborators are injected lazily into non-final fields, so they stay out of the
   * constructor that RequiredArgsConstructor generates from the final fields above. Spring injects
   * a proxy and looks up the real bean on first use.
   */
  @Autowired @Lazy private ProposalShreddingService proposalShreddingService;

  @Autowired @Lazy private OpportunityShreddingService opportunityShreddingService;

  @Autowired @Lazy private MiscAnalysisShreddingService miscAnalysisShreddingService;

  @Autowired @Lazy private OpportunityDocumentEditorService opportunityDocumentEditorService;

  @Autowired @Lazy private ProposalDocumentEditorService proposalDocumentEditorService;

  @Autowired @Lazy private MiscAnalysisDocumentEditorService miscAnalysisDocumentEditorService;

  @Autowired @Lazy private MiscAnalysisDocsRepository miscAnalysisDocsRepository;
  @Autowired @Lazy private OpportunityDocsRepository opportunityDocsRepository;
  @Autowired @Lazy private ProposalDocsRepository proposalDocsRepository;

  /**
   * Takes an EntityType and returns the shredding service used for that entity type
   *
   * @param entityType The type of entity that will have a shredded document
   * @return the shredding service that handles the entity parsing
   */
  public ShreddingService resolveShreddingService(EntityTypeEnum entityType) {
    // A null entityType makes the switch throw NullPointerException before any case is reached.
    // Any enum value other than the three listed, UNLINKED included, reaches the default branch
    // and throws McpInvalidContextException.
    return switch (entityType) {
      case MISC_ANALYSIS -> miscAnalysisShreddingService;
      case OPPORTUNITY -> opportunityShreddingService;
      case PROPOSAL -> proposalShreddingService;
      default ->
          throw new McpInvalidContextException(UNSUPPORTED_MCP_SHREDDING_TARGET + entityType);
    };
  }

  /**
   * Takes an optional workspace ID and an optional dictionary ID and returns a fully-validated
   * resolved McpExecutionContext. If no workspace ID is provided, this method will attempt to
   * default to the user's last-accessed workspace. If no dictionary ID is provided, it will default
   * to the workspace's default dictionary. Either way, the dictionary ID is validated for the
   * workspace.
   *
   * @param workspaceId the workspace the user wants to work with, or null
   * @param dictionaryId the dictionary the user wants to work with, or null
   * @return An MCP execution context with a guaranteed valid workspace ID and dictionary ID
   */
  public McpExecutionContext resolveExecutionContext(Integer workspaceId, Integer dictionaryId)
      throws SQLException {
    // The username and the fallback workspace both come from the per-request context held by
    // contextManagerService.
    String username = contextManagerService.getContext().getUsername();

    // An explicit workspaceId wins over the context. For example, an argument of 12 with 7 in the
    // context gives 12, and null with 7 in the context gives 7. Either value goes through the
    // access check below before it is used.
    int actualWorkspaceId =
        workspaceId != null ? workspaceId : contextManagerService.getContext().getWorkspaceId();

    // Validate the user is actually in this workspace
    workspaceService.validateUserWorkspaceAccess(username, actualWorkspaceId);

    // Update the user's last-accessed workspace to be the one we've validated
    contextManagerService.getContext().setWorkspaceId(actualWorkspaceId);

    // Default to the workspace default dictionary if one is not provided or use the one provided
    // Then validate the dictionary is in that workspace
    int actualDictionaryId =
        dictionaryId == null
            ? dictionaryService.getDefaultDictionaryIdForWorkspace(actualWorkspaceId)
            : dictionaryId;
    // The dictionary check runs for both a defaulted id and a caller-supplied id. A supplied id is
    // always checked against actualWorkspaceId, never only against the workspace the caller named.
    workspaceService.validateDictionaryInWorkspace(actualWorkspaceId, actualDictionaryId);

    // The context carries only ids that went through both validation calls above.
    return new McpExecutionContext(username, actualWorkspaceId, actualDictionaryId);
  }

  /**
   * Takes an EntityType and entityId and returns a new validated MA/Opp/Prop entityId for the
   * execution context provided.
   *
   * @param context McpExecution Context with valid userId, workspaceId, and dictionaryId
   * @param entityType The type of entity that the entityId will be for (MA, Opp, Prop)
   * @return A validated entityType/entityId that is known to exist and be shreddable in that
   *     workspace
   */
  public McpAnalysisTarget resolveAnalysisTarget(
      McpExecutionContext context, EntityTypeEnum entityType, Integer entityId) throws SQLException {
    // Null and UNLINKED both become MISC_ANALYSIS before the supported-type check, so neither can
    // trigger the exception below.
    EntityTypeEnum actualEntityType =
        entityType == null || entityType == EntityTypeEnum.UNLINKED
            ? EntityTypeEnum.MISC_ANALYSIS
            : entityType;

    if (!SUPPORTED_SHRED_TARGETS.contains(actualEntityType)) {
      throw new McpInvalidContextException(UNSUPPORTED_MCP_SHREDDING_TARGET + actualEntityType);
    }

    // A misc analysis with no id stands for one that does not exist yet. The target keeps a null
    // id, no access check runs, and ensureAnalysisTargetExists later creates the analysis and
    // fills in the id.
    if (actualEntityType == EntityTypeEnum.MISC_ANALYSIS && entityId == null) {
      return new McpAnalysisTarget(actualEntityType, null, null);
    }

    // Opportunities and proposals cannot be created here, so they must arrive with an existing id.
    if (entityId == null) {
      throw new McpInvalidContextException("An entity id is required for " + actualEntityType);
    }

    // Access is checked against the validated context's workspace, not a raw argument. The third
    // target field, the name, stays null; only ensureAnalysisTargetExists sets it.
    nextgenEntityManager.validateNextgenEntityAccess(
        context.workspaceId(), entityId, actualEntityType);
    return new McpAnalysisTarget(actualEntityType, entityId, null);
  }

  /**
   * Orchestrates the full MCP resolution flow used by the shred-entity tools: validates the
   * execution context, resolves/validates the analysis target, picks the shredding service and the
   * notifications that apply, and (when given) picks the document to shred.
   *
   * @param workspaceId optional workspace to default to the caller's last-accessed workspace
   * @param dictionaryId optional dictionary to default to the workspace's default dictionary
   * @param entityType the entity type to shred into (null/UNLINKED defaults to misc analysis)
   * @param entityId the target entity id (null only for a brand-new misc analysis)
   * @param documentId the document to shred, or null when shredding the current document
   */
  public McpResolvedShredContext resolveShredContext(
      Integer workspaceId,
      Integer dictionaryId,
      EntityTypeEnum entityType,
      Integer entityId,
      Integer documentId)
      throws SQLException {
    // This must run first: later lookups are scoped by executionContext.workspaceId(), and this
    // call also writes that workspace into the request context.
    McpExecutionContext executionContext = resolveExecutionContext(workspaceId, dictionaryId);

    // A document knows its own parent, so a document without an entity id is routed to that
    // parent rather than to the entity defaults (which would resolve to a brand-new Misc Analysis).
    McpAnalysisTarget analysisTarget =
        (documentId != null && entityId == null)
            ? resolveTargetForDocument(executionContext, documentId)
            : resolveAnalysisTarget(executionContext, entityType, entityId);

    // Both target resolvers return only supported types, so this call and the two event lookups
    // below never reach their default branches.
    ShreddingService shreddingService = resolveShreddingService(analysisTarget.type());

    // document stays null when no documentId is given. The generated-name path of resolveShredName
    // reads this document's name, so that path relies on a documentId having been supplied.
    NextgenDocument document = null;
    if (documentId != null) {
      // With an explicit entityId, this call is what proves the document belongs to that entity.
      // On the document-driven route it fetches the document scoped to the parent just found. A
      // null target id never reaches here with a document, because that combination takes the
      // resolveTargetForDocument branch.
      document = resolveDocument(executionContext, analysisTarget, documentId);
    }

    // Both values are chosen from the resolved target's type, which can differ from the entityType
    // argument when the document-driven route was taken.
    IntercomEvents intercomEvent = resolveShredIntercomEvent(analysisTarget.type());
    int analysisEvent = resolveShredAnalysisEvent(analysisTarget.type());

    return new McpResolvedShredContext(
        executionContext, analysisTarget, shreddingService, intercomEvent, analysisEvent, document);
  }

  /**
   * Maps a supported entity type to the IntercomEvents value recorded for a shred. Null and
   * unsupported types fail the same way as in resolveShreddingService.
   */
  public IntercomEvents resolveShredIntercomEvent(EntityTypeEnum entityType) {
    return switch (entityType) {
      case MISC_ANALYSIS -> IntercomEvents.SHRED_MISC_ANALYSIS;
      case OPPORTUNITY -> IntercomEvents.SHRED_OPPORTUNITY;
      case PROPOSAL -> IntercomEvents.SHRED_PROPOSAL;
      default ->
          throw new McpInvalidContextException(UNSUPPORTED_MCP_SHREDDING_TARGET + entityType);
    };
  }

  /** Returns the analysis event code recorded when shredding into the given entity type. */
  public int resolveShredAnalysisEvent(EntityTypeEnum entityType) {
    // Each supported type maps to a fixed literal code, and any other type throws as in the other
    // switches.
    return switch (entityType) {
      case MISC_ANALYSIS -> 139;
      case OPPORTUNITY -> 117;
      case PROPOSAL -> 118;
      default ->
          throw new McpInvalidContextException(UNSUPPORTED_MCP_SHREDDING_TARGET + entityType);
    };
  }

  /**
   * Finds the entity that owns a document. The document-driven shred flows route here so a given
   * document id is shredded into its actual parent rather than an unset-entity-id default.
   *
   * <p>Consults the misc analysis, opportunity and proposal document links, each scoped to the
   * requested document and workspace, in that order. A document owned by none of them is rejected
   * rather than silently defaulting to a new Misc Analysis.
   *
   * @param context the resolved execution context
   * @param documentId the document whose parent entity to find
   * @return the McpAnalysisTarget of the document's parent entity
   */
  public McpAnalysisTarget resolveTargetForDocument(
      McpExecutionContext context, Integer documentId) {
    // resolveShredContext only calls this with a non-null id; this guard covers other callers.
    if (documentId == null) {
      throw new McpInvalidContextException("A document id is required to resolve its entity");
    }
    // Every lookup below is scoped to this workspace, so a document linked only to an entity in
    // another workspace matches none of them and ends in the exception.
    int workspaceId = context.workspaceId();

    // Miscellaneous Analysis
    Optional<Integer> miscAnalysisId =
        miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId);
    // The lookups run in a fixed order and the first match wins. A document linked to both a misc
    // analysis and an opportunity therefore resolves to the misc analysis.
    if (miscAnalysisId.isPresent()) {
      return new McpAnalysisTarget(
          EntityTypeEnum.MISC_ANALYSIS, miscAnalysisId.get(), null);
    }

    // Tracked Opportunity
    Optional<Integer> opportunityId =
        opportunityDocsRepository.findOpportunityIdByDocumentId(workspaceId, documentId);
    if (opportunityId.isPresent()) {
      return new McpAnalysisTarget(EntityTypeEnum.OPPORTUNITY, opportunityId.get(), null);
    }

    // Proposal
    Optional<Integer> proposalId =
        proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId);
    if (proposalId.isPresent()) {
      return new McpAnalysisTarget(EntityTypeEnum.PROPOSAL, proposalId.get(), null);
    }

    // The document isn't linked to a misc analysis, tracked opportunity, or proposal reachable
    // from this workspace — reject rather than quietly shredding it into a brand-new Misc Analysis.
    throw new McpInvalidContextException(
        "No Misc Analysis, tracked Opportunity or Proposal in this workspace owns document "
            + documentId);
  }

  /**
   * Fetch the document when provided, ensuring it is reachable within the resolved analysis target.
   */
  public NextgenDocument resolveDocument(
      McpExecutionContext context, McpAnalysisTarget target, Integer documentId) {
    // This guard covers direct callers; resolveShredContext only calls this with a non-null id.
    if (documentId == null) {
      throw new McpInvalidContextException("A document id is required to shred an existing document");
    }
    // The Optional result is cast to NextgenDocument. An empty result, whether the document is
    // missing or outside this type, entity and workspace, always becomes McpAccessDeniedException.
    return nextGenDocumentService
        .fetchDocumentForTarget(context.workspaceId(), target.type(), target.entityId(), documentId)
        .map(NextgenDocument.class::cast)
        .orElseThrow(
            () ->
                new McpAccessDeniedException(
                    "Document is not available in the selected " + target.type()));
  }

  /**
   * Chooses the report name for a shred. A non-blank requested name is trimmed and must pass the
   * shredding service's validateReportName for the target entity and workspace. Otherwise a name
   * is generated from the resolved document's file name.
   */
  public String resolveShredName(McpResolvedShredContext resolved, String requestedName) {
    if (requestedName != null && !requestedName.isBlank()) {
      // The trimmed form is what gets validated and returned, while the error message quotes the
      // original untrimmed text.
      String name = requestedName.trim();
      try {
        resolved
            .shreddingService()
            .validateReportName(
                resolved.analysisTarget().entityId(),
                resolved.executionContext().workspaceId(),
                name,
                null);
        return name;
      } catch (ReportNameValidationException e) {
        // A rejected caller-supplied name surfaces as McpInvalidContextException, while a rejected
        // generated name surfaces as McpInvalidReportNameException with its cause attached.
        throw new McpInvalidContextException("Invalid report name " + requestedName);
      }
    }

    // For example, a document named "Bid Plan.docx" gives the base "Bid Plan". A suffix of 0 keeps
    // "Bid Plan", and a suffix of 2 gives "Bid Plan (2)".
    String baseName = FilenameUtils.removeExtension(resolved.document().getName().trim());
    int suffix =
        resolved
            .shreddingService()
            .getNextAvailableReportSuffix(
                resolved.analysisTarget().entityId(),
                resolved.executionContext().workspaceId(),
                baseName);
    String generatedName = suffix == 0 ? baseName : baseName + " (" + suffix + ")";

    // The generated name still goes through the same validateReportName call, because finding the
    // suffix and validating the name are separate calls.
    try {
      resolved
          .shreddingService()
          .validateReportName(
              resolved.analysisTarget().entityId(),
              resolved.executionContext().workspaceId(),
              generatedName,
              null);
      return generatedName;
    } catch (ReportNameValidationException e) {
      throw new McpInvalidReportNameException(
          "Unable to generate a valid report name from document: " + resolved.document().getName(),
          e);
    }
  }

  /**
   * Reliant on contextManagerService having a valid email/workspace. Validates the logged-in user
   * has access to the workspace the job was started in, and that the job is owned by the user
   * requesting to see its status.
   *
   * @param job AsyncJob to validate access for
   */
  public void validateJobAccess(AsyncJob job) {
    // The username is compared to the job's email case-insensitively, so "User" matches "user".
    // Ownership is checked first. The job's workspace id is then narrowed to int and passed
    // through the same workspace access check that resolveExecutionContext uses.
    String username = contextManagerService.getContext().getUsername();
    // Check that the job belongs to this user
    if (!username.equalsIgnoreCase(job.getUserEmail())) {
      throw new McpAccessDeniedException("You do not have access to this job");
    }
    // Check that the job's workspace is accessible by this user
    workspaceService.validateUserWorkspaceAccess(username, (int) job.getWorkspaceId());
  }

  /**
   * Reliant on contextManagerService having a valid email/workspace. Validates the logged-in user
   * owns the FileUpload being requested
   *
   * @param fileUpload FileUpload to validate access for
   */
  public void validateFileUploadAccess(FileUpload fileUpload) {
    // Only ownership is checked here, case-insensitively against getUserId; uploads get no
    // workspace access check.
    String username = contextManagerService.getContext().getUsername();
    // Check that the file upload belongs to this user
    if (!username.equalsIgnoreCase(fileUpload.getUserId())) {
      throw new McpAccessDeniedException("You do not have access to this file upload");
    }
  }

  /**
   * Ensures a Misc Analysis exists before appending the current document.
   *
   * @param resolved resolved MCP context for a Misc Analysis shred request
   * @param documentName name to use when a new analysis needs to be created
   * @return the original target or a newly-created Misc Analysis target
   */
  public McpAnalysisTarget ensureAnalysisTargetExists(
      McpResolvedShredContext resolved, String documentName) throws SQLException {
    // A target that already has an id is returned unchanged. Nothing is written back into
    // resolved, so the caller must use the returned target.
    McpAnalysisTarget target = resolved.analysisTarget();
    if (target.entityId() != null) {
      return target;
    }

    // Only a misc analysis can be created on the fly. resolveAnalysisTarget already rejects other
    // types without an id, and this repeats that rule for targets built elsewhere.
    if (target.type() != EntityTypeEnum.MISC_ANALYSIS) {
      throw new McpInvalidContextException("An entity id is required for " + target.type());
    }

    // For example, "Notes.txt " trims and loses its extension to become "Notes". That base goes to
    // getNextAvailableName in the resolved workspace, and the returned value names the new
    // analysis. The create request itself carries no workspace id, only the name and an empty
    // description.
    String baseName = FilenameUtils.removeExtension(documentName.trim());
    String name =
        miscAnalysisService.getNextAvailableName(resolved.executionContext().workspaceId(), baseName);
    MiscAnalysisResponse created =
        miscAnalysisService.create(
            CreateMiscAnalysisRequest.builder().name(name).description("").build());

    // The new target carries the created id and name; this is the only place the name field is
    // filled.
    return new McpAnalysisTarget(EntityTypeEnum.MISC_ANALYSIS, created.getId(), created.getName());
  }

  /** Retrieves the current HTTP request from the Spring request context. */
  public HttpServletRequest getCurrentRequest() {
    // currentRequestAttributes throws IllegalStateException when no request is bound to the
    // current thread. This therefore works only on a request-handling thread, and the cast assumes
    // servlet request attributes.
    ServletRequestAttributes attributes =
        (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    return attributes.getRequest();
  }

  /**
   * Resolves the entity-specific DocumentEditorService for document editor operations.
   *
   * @param entityType the entity type (OPPORTUNITY, PROPOSAL, etc.)
   * @return the entity-specific DocumentEditorService
   */
  public DocumentEditorService resolveDocumentEditorService(EntityTypeEnum entityType) {
    // Uses the same type mapping as resolveShreddingService but returns the document editor
    // service, with its own error text.
    return switch (entityType) {
      case MISC_ANALYSIS -> miscAnalysisDocumentEditorService;
      case OPPORTUNITY -> opportunityDocumentEditorService;
      case PROPOSAL -> proposalDocumentEditorService;
      default ->
          throw new McpInvalidContextException("Unsupported MCP document target: " + entityType);
    };
  }

  /**
   * Resolves the MCP execution context and validates the entity target in one call.
   *
   * @param workspaceId optional workspace ID — defaults to user's last-accessed workspace
   * @param entityType the entity type (or null/UNLINKED to default to misc analysis)
   * @param entityId the target entity id
   * @return a fully-resolved and validated McpExecutionContext
   */
  public McpExecutionContext resolveAndValidateTarget(
      Integer workspaceId, EntityTypeEnum entityType, Integer entityId) throws SQLException {
    // The dictionary is passed as null, so the workspace default dictionary is resolved and
    // checked. The resolved target is thrown away, so that call serves only for its checks, and
    // only the context is returned.
    McpExecutionContext context = resolveExecutionContext(workspaceId, null);
    resolveAnalysisTarget(context, entityType, entityId);
    return context;
  }

  /** Returns the current user's username from the request context. */
  public String currentUsername() {
    return contextManagerService.getContext().getUsername();
  }

  /** Returns the current user's workspace ID from the request context. */
  public Integer currentWorkspaceId() {
    return contextManagerService.getContext().getWorkspaceId();
  }

  /**
   * Takes an optional workspace ID and returns the resolved workspace ID. If no workspace ID is
   * provided, defaults to the user's last-accessed workspace from the context. If a workspace ID
   * is provided, it is returned as-is (validation happens separately in {@link
   * #resolveExecutionContext(Integer, Integer)}).
   *
   * @param workspaceId the optional workspace ID from the tool parameter
   * @return the resolved workspace ID
   */
  public Integer resolveWorkspaceId(Integer workspaceId) {
    // Unlike resolveExecutionContext, this runs no access check and does not update the context's
    // workspace.
    return workspaceId != null ? workspaceId : currentWorkspaceId();
  }

  /**
   * Returns the authorization tokens stored in the current user's session.
   *
   * @return the current access token
   */
  public AccessTokenResponse currentAccessToken() {
    // getSession() returns the current HTTP session, or creates one if none exists, and the
    // connector service reads the stored authorization tokens from that session.
    return connectorService.getAuthorizationTokens(getCurrentRequest().getSession());
  }
}
