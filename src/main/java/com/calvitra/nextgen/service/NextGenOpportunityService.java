/*
 * Base for services that update opportunities of one type and source, with subclasses supplying
 * the type-specific steps. updateOpportunity runs a fixed sequence in one transaction: cast and
 * verify the request, load the opportunity, reject missing or archived ones, check title
 * uniqueness and a manual source, then either change its type or update it in place, and hand a
 * name-change activity record to AfterCommit. Protected helpers move proposal and opportunity
 * details between the type-specific repositories obtained from the factories. Other helpers
 * validate and store the user-entered estimate, its currency and the external link.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.currency.CurrencyService;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunityUserFields;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.notification.fanout.AfterCommit;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * R is the subclass's own request type; castRequest narrows the generic EntityRequest to it before
 * any other step runs.
 */
public abstract class NextGenOpportunityService<R extends EntityRequest> {

  /**
   * Thrown by validateSource when the stored source is anything other than MANUAL.
   */
  public static final String OPPORTUNITY_IS_NOT_A_MANUALLY_CREATED_OPPORTUNITY_CANNOT_UPDATE_IT = "Opportunity is not a manually created Opportunity. Cannot update it.";

  protected final OpportunityRepository opportunityRepository;
  private final ProposalRepository proposalRepository;
  private final NextGenProposalRepositoryFactory proposalRepositoryFactory;
  /**
   * Both factories return a details repository for a (type, source) pair, used to create details
   * for the new type and delete those of the old type.
   */
  private final NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory;
  protected final ActivityLogService activityLogService;
  /**
   * Neither this field nor currencyService is set by the constructor, so both are available only
   * after the container injects them.
   */
  private OpportunityUserFieldsValidator userFieldsValidator;

  @Autowired
  @Lazy
  private CurrencyService currencyService;

  protected NextGenOpportunityService(OpportunityRepository opportunityRepository,
      ProposalRepository proposalRepository,
      NextGenProposalRepositoryFactory proposalRepositoryFactory,
      NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory,
      ActivityLogService activityLogService) {
    this.opportunityRepository = opportunityRepository;
    this.proposalRepository = proposalRepository;
    this.proposalRepositoryFactory = proposalRepositoryFactory;
    this.opportunityRepositoryFactory = opportunityRepositoryFactory;
    this.activityLogService = activityLogService;
  }

  @Autowired
  public void setUserFieldsValidator(OpportunityUserFieldsValidator userFieldsValidator) {
    this.userFieldsValidator = userFieldsValidator;
  }

  protected abstract EntityTypes supportedType();

  protected abstract EntitySource supportedSource();

  public abstract int insertOpportunity(OpportunityFullDTO opportunityFullDTO);

  public abstract void updateOpportunity(OpportunityFullDTO opportunityFullDTO);

  public abstract OpportunityFullDTO createOpportunity(EntityRequest request, int workspaceId,
      String opportunityTitle)
      throws SQLException;

  protected abstract OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, R request,
      int workspaceId)
      throws OpportunityException;

  protected abstract R castRequest(EntityRequest entityRequest);

  protected abstract void verifyRequest(R entityRequest) throws OpportunityException;

  protected abstract OpportunityFullDTO performUpdate(R request, OpportunityDTO existing,
      int workspaceId)
      throws OpportunityException, InvalidOpportunityFieldException;

  protected abstract void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldType,
      String oldSource);

  /**
   * A null stored type never equals the supported type's string, so it is treated as different and
   * takes the type-change path.
   */
  protected boolean isDifferentType(String existingType) {
    return !supportedType().toString().equals(existingType);
  }

  protected OpportunityDTO findExistingOpportunity(int workspaceId, int opportunityId) {
    // An empty Optional becomes null here; updateOpportunity checks for that null.
    return opportunityRepository.getOpportunity(workspaceId, opportunityId).orElse(null);
  }

  protected void validateSource(OpportunityDTO existing) throws OpportunityException {
    String source = existing.getOpportunitySource();

    // equals is called on the constant, so a null stored source also fails the check instead of
    // throwing a NullPointerException.
    if (!EntitySource.MANUAL.toString().equals(source)) {
      throw new OpportunityException(
          OPPORTUNITY_IS_NOT_A_MANUALLY_CREATED_OPPORTUNITY_CANNOT_UPDATE_IT);
    }
  }

  /**
   * A null opportunityId means a new opportunity, so any row with the same workspace, title and
   * source clashes; otherwise the opportunity's own row is excluded, so re-saving an unchanged
   * title passes.
   */
  protected void validateTitle(int workspaceId, Integer opportunityId, String title,
                               com.calvitra.documentstore.db.enums.EntitySource source) {
    boolean exists;
    if (opportunityId == null) {
      exists = opportunityRepository.findOpportunityByWorkspaceAndTitleAndSource(
              workspaceId, title, source).isPresent();
    } else {
      exists = opportunityRepository.findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(
              workspaceId, title, source, opportunityId).isPresent();
    }
    if (exists) {
      // This is an unchecked exception, so it is not declared, yet under rollbackFor =
      // Exception.class it still rolls back the transaction.
      throw new IllegalArgumentException(
              "The name \"" + title + "\" is already in use. Please enter a unique name to save this opportunity.");
    }
  }

  @Transactional(rollbackFor = Exception.class)
  public OpportunityFullDTO updateOpportunity(EntityRequest entityRequest, int workspaceId)
      throws OpportunityException, InvalidOpportunityFieldException {

    R request = castRequest(entityRequest);
    verifyRequest(request);

    int opportunityId = request.getId();

    OpportunityDTO existingOpportunity = findExistingOpportunity(
        workspaceId, opportunityId);
    if (existingOpportunity == null) {
      throw new OpportunityException("Opportunity not found.");
    }
    if (existingOpportunity.getArchivedAt() != null) {
      // The archive check comes before the title and source checks, so an archived opportunity
      // always reports as archived.
      throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
    }

    // valueOf throws IllegalArgumentException if the stored source string is not a constant name.
    // Titles are checked before the source, so a non-manual opportunity with a clashing title gets
    // the title error first.
    validateTitle(workspaceId, opportunityId, request.getTitle(),
            com.calvitra.documentstore.db.enums.EntitySource.valueOf(
                    existingOpportunity.getOpportunitySource()));

    validateSource(existingOpportunity);

    // The old title is captured before the subclass steps run, since they may modify the existing
    // DTO.
    String oldTitle = existingOpportunity.getTitle();
    String newTitle = request.getTitle();

    OpportunityFullDTO result;
    // When the stored type differs from supportedType(), the subclass converts the opportunity
    // instead of updating it in place.
    if (isDifferentType(existingOpportunity.getOpportunityType())) {
      result = changeOpportunityType(existingOpportunity, request, workspaceId);
    } else {
      result = performUpdate(request, existingOpportunity, workspaceId);
    }

    // A null new title records no change, and equals is case-sensitive, so "Bid" to "bid" counts
    // as a rename. The record is passed to AfterCommit.run rather than written inline, using
    // titles captured before the update.
    if (newTitle != null && !newTitle.equals(oldTitle)) {
      AfterCommit.run(() -> recordNameChangeActivity(workspaceId, opportunityId, oldTitle, newTitle));
    }

    return result;
  }

  private void recordNameChangeActivity(int workspaceId, int opportunityId, String oldTitle, String newTitle) {
    // The actor comes from the security context of the thread running the callback; with no
    // authentication it is null and the event is still recorded.
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    String actor = auth != null ? auth.getName() : null;
    activityLogService.record(ActivityEvent.builder()
        .actor(actor)
        .workspace(workspaceId)
        .area(Area.BD_CAPTURE)
        .subArea(SubArea.OPPORTUNITY_TRACKING)
        .action(ActionType.UPDATE)
        .description(ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_NAME_CHANGE
            .format(oldTitle, newTitle))
        .entity(ActivityEntityType.OPPORTUNITY, opportunityId)
        .metadata(Map.of("name", newTitle))
        .build());
  }

  /**
   * Details are created in the new type's repository, the proposal type is then changed, and
   * finally the old details are deleted using the old type and the opportunity's old source.
   */
  protected void changeProposalType(ProposalFullDTO existing, int workspaceId, int opportunityId,
      String oldSource) {
    int proposalId = existing.getProposalDTO().getId();
    // oldType must be read before setProposalType alters the DTO taken from existing.
    String oldType = existing.getProposalDTO().getProposalType();
    createProposalDetails(workspaceId, proposalId, opportunityId);

    ProposalDTO updated = existing.getProposalDTO();
    updated.setProposalType(supportedType().toString());
    proposalRepository.updateProposal(workspaceId, updated);

    // valueOf throws IllegalArgumentException when the old type or source string is not a constant
    // name.
    ProposalDetailsRepository oldDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(
        EntityTypes.valueOf(oldType),
        EntitySource.valueOf(oldSource));

    oldDetailsRepository.deleteProposalDetails(proposalId);
  }

  @NotNull
  private void createProposalDetails(int workspaceId, int proposalId, int opportunityId) {
    ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(
        supportedType(),
        supportedSource());

    // The repository takes opportunityId before proposalId, the reverse of this method's parameter
    // order.
    proposalDetailsRepository.createProposalDetails(workspaceId, opportunityId, proposalId);
  }

  protected final OpportunityUserFields validateUserFields(EntityRequest request,
      java.math.BigDecimal sourceEstimate) throws InvalidOpportunityFieldException {
    // Validates only and returns the result; unlike updateUserFieldsOnly it stores nothing.
    return userFieldsValidator.validate(request.toUserFields(), sourceEstimate);
  }

  /**
   * Returns the workspace's default currency code when a user-entered value is
   * present else null. Delegates to
   * {@link CurrencyService#getDefaultCurrency}.
   */
  protected final String workspaceCurrencyCodeFor(java.math.BigDecimal userEnteredValue,
      int workspaceId) {
    // A null estimate gives a null currency without looking up the workspace currency; any amount
    // takes the workspace's default code.
    return userEnteredValue == null ? null
        : currencyService.getDefaultCurrency(workspaceId).getCode();
  }

  /**
   * Populates the user-entered estimate + currency from an already-validated amount. Delegates to
   * {@link #workspaceCurrencyCodeFor} for the currency.
   */
  protected final void setUserEnteredEstimate(
      OpportunityDTO opp,
      java.math.BigDecimal userEnteredValue, int workspaceId) {
    opp.setEstimatedValue(userEnteredValue);
    opp.setEstimatedValueCurrency(workspaceCurrencyCodeFor(userEnteredValue, workspaceId));
  }

  /**
   * Validates the request's user fields against the source's {@code sourceEstimate}, persists the
   * estimated value, its currency and the external link, and returns a {@link OpportunityFullDTO}
   * composed from {@code existing} and the caller-provided details (carried forward unchanged).
   */
  protected final OpportunityFullDTO updateUserFieldsOnly(
      EntityRequest request,
      OpportunityDTO existing,
      java.math.BigDecimal sourceEstimate,
      com.calvitra.nextgen.domain.OpportunityDetailsDTO details
  ) throws InvalidOpportunityFieldException {
    // Validation happens before any write, so an InvalidOpportunityFieldException leaves the
    // stored row unchanged.
    OpportunityUserFields validated =
        userFieldsValidator.validate(request.toUserFields(), sourceEstimate);
    String currencyCode = workspaceCurrencyCodeFor(validated.estimatedValue(),
        existing.getWorkspaceId());
    // The workspace comes from the existing DTO, not from any caller argument.
    opportunityRepository.updateUserFields(existing.getWorkspaceId(), existing.getId(),
        validated.estimatedValue(), currencyCode, validated.externalLink());

    // The DTO receives the same validated values that were written, so the returned result matches
    // the stored row.
    existing.setEstimatedValue(validated.estimatedValue());
    existing.setEstimatedValueCurrency(currencyCode);
    existing.setExternalLink(validated.externalLink());

    OpportunityFullDTO result = new OpportunityFullDTO();
    result.setOpportunityDTO(existing);
    result.setOpportunityDetailsDTO(details);
    return result;
  }

  protected void deleteOldDetails(int opportunityId, String oldType, String oldSource) {
    // The old details are deleted by opportunity id in the repository for the old type and source,
    // chosen by the same factory lookup as for proposals.
    OpportunityDetailsRepository oldDetailsRepository = opportunityRepositoryFactory.getNextGenEntityRepository(
        EntityTypes.valueOf(oldType),
        EntitySource.valueOf(oldSource));
    oldDetailsRepository.deleteByOpportunityId(opportunityId);
  }
}
