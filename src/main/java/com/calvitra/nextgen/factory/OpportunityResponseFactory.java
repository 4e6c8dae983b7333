/*
 * Turns OpportunityFullDTO data into the response subclass that matches the opportunity's type and
 * source, and can attach business alignment scores read from a per-source repository. Every path
 * first builds the response, then converts money fields to the workspace currency, and only then
 * fills actor fields through ActorEnricher, so enrichment always sees a finished response. The
 * single-item methods take the source and opportunity id from the caller. The list method instead
 * reads both from each DTO and enriches the whole list in one call. Manual opportunities never
 * receive scores, because no repository is consulted for them.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.currency.CurrencyService;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.EbuyOpportunityResponse;
import com.calvitra.nextgen.domain.ManualOpportunityResponse;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.SamGovOpportunityResponse;
import com.calvitra.nextgen.domain.UkTenderOpportunityResponse;
import com.calvitra.nextgen.enums.EntityRoute;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.EbuyOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.SamGovOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunityBusinessAlignmentRepository;
import com.calvitra.user.service.ActorEnricher;
import com.calvitra.user.service.ActorField;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Creates opportunity responses of the appropriate type based on opportunity type and source.
 */
@RequiredArgsConstructor
@Component
public class OpportunityResponseFactory {
    /**
     * The one actor field handed to ActorEnricher, given as the tracked-by getter and setter; all
     * three public methods share it, so they enrich the same field.
     */
    private static final List<ActorField<BaseOpportunityResponse>> ACTORS = List.of(ActorField.of(
            BaseOpportunityResponse::getTrackedBy, BaseOpportunityResponse::setTrackedBy));

    private final SamGovOpportunityBusinessAlignmentRepository samGovRepo;
    private final EbuyOpportunityBusinessAlignmentRepository ebuyRepo;
    private final UkTenderOpportunityBusinessAlignmentRepository ukTenderRepo;
    private final CurrencyService currencyService;
    private final ActorEnricher actorEnricher;

    /**
     * Creates an appropriate opportunity response instance without scores.
     * The opportunity type and {@code source} pick the response class.
     * @param source The origin of the opportunity
     * @param opportunityFullDTO The opportunity data to be mapped
     * @param workspaceId the opportunity's workspace, used for currency conversion
     * @return A specific implementation of BaseOpportunityResponse without scores field
     */
    public BaseOpportunityResponse createResponse(EntitySource source, OpportunityFullDTO opportunityFullDTO,
            int workspaceId) {
        var response = buildResponse(source, opportunityFullDTO, workspaceId);
        // Enrichment sits here rather than in buildResponse, so that builders stay enrichment-free
        // and the list path can enrich many responses with a single call.
        actorEnricher.enrich(response, ACTORS);
        return response;
    }

    private BaseOpportunityResponse buildResponse(EntitySource source, OpportunityFullDTO opportunityFullDTO,
            int workspaceId) {
        // valueOf throws IllegalArgumentException when the stored type is not the exact name of an
        // EntityTypes constant, and NullPointerException when it is null.
        var entityType = EntityTypes.valueOf(opportunityFullDTO.getOpportunityDTO().getOpportunityType());
        // The switch expression has no default, so adding a route constant forces a new case here
        // at compile time.
        BaseOpportunityResponse response = switch (EntityRoute.resolve(entityType, source)) {
            case SAM_GOV -> new SamGovOpportunityResponse().buildResponse(opportunityFullDTO);
            case EBUY -> new EbuyOpportunityResponse().buildResponse(opportunityFullDTO);
            case OCDS -> new UkTenderOpportunityResponse().buildResponse(opportunityFullDTO);
            case MANUAL -> new ManualOpportunityResponse().buildResponse(opportunityFullDTO);
        };
        // Unscored responses get the same currency conversion as scored ones.
        return withConvertedMoney(response, workspaceId);
    }

    /**
     * Creates an appropriate opportunity response instance with scores included.
     * Uses the entity type from OpportunityDTO and the given source to dispatch to the correct
     * type-specific factory method.
     * @param source The origin of the opportunity
     * @param opportunityFullDTO The opportunity data to be mapped
     * @param opportunityId the identifier used to look up the business alignment scores
     * @param workspaceId the opportunity's workspace, used for currency conversion
     * @return A specific implementation of BaseOpportunityResponse with scores field
     */
    public BaseOpportunityResponse createResponseWithScores(EntitySource source, OpportunityFullDTO opportunityFullDTO,
            int opportunityId, int workspaceId) {
        var response = buildResponseWithScores(source, opportunityFullDTO, opportunityId, workspaceId);
        actorEnricher.enrich(response, ACTORS);
        return response;
    }

    /**
     * Creates opportunity responses with scores for a list, enriching actors for the whole list at once.
     */
    public List<BaseOpportunityResponse> createResponsesWithScores(List<OpportunityFullDTO> dtos,
            int workspaceId) {
        // Each DTO supplies its own source, through EntitySource.valueOf, which throws on an
        // unknown or null name, and its own id for the score lookup, whereas
        // createResponseWithScores takes both from the caller.
        List<BaseOpportunityResponse> responses = dtos.stream()
                .map(dto -> buildResponseWithScores(
                        EntitySource.valueOf(dto.getOpportunityDTO().getOpportunitySource()), dto,
                        dto.getOpportunityDTO().getId(), workspaceId))
                .toList();
        // One enrich call covers the whole list, rather than one call per response as in the
        // single-item methods.
        actorEnricher.enrich(responses, ACTORS);
        return responses;
    }

    private BaseOpportunityResponse buildResponseWithScores(EntitySource source, OpportunityFullDTO opportunityFullDTO,
            int opportunityId, int workspaceId) {
        var entityType = EntityTypes.valueOf(opportunityFullDTO.getOpportunityDTO().getOpportunityType());
        BaseOpportunityResponse response = switch (EntityRoute.resolve(entityType, source)) {
            // Each scored route looks up alignment by opportunityId in its own source's
            // repository.
            case SAM_GOV -> createSamGovResponse(opportunityFullDTO, opportunityId);
            case EBUY -> createEbuyResponse(opportunityFullDTO, opportunityId);
            case OCDS -> createUkTenderResponse(opportunityFullDTO, opportunityId);
            // No alignment repository exists for manual opportunities, so this response is built
            // exactly as in the unscored path.
            case MANUAL -> new ManualOpportunityResponse().buildResponse(opportunityFullDTO);
        };
        return withConvertedMoney(response, workspaceId);
    }

    /** Converts the estimated value (and a Sam.gov award amount) to the workspace currency for display. */
    private BaseOpportunityResponse withConvertedMoney(BaseOpportunityResponse response, int workspaceId) {
        // The estimated value is converted only when present; a null value leaves the converted
        // field unset.
        if (response.getEstimatedValue() != null) {
            response.setEstimatedValueConverted(currencyService.toMonetaryAmount(
                    response.getEstimatedValue(), response.getEstimatedValueCurrency(), workspaceId));
        }
        // The award amount is converted for every Sam.gov response, even a null one, so what a
        // missing amount yields is left to toMonetaryAmount.
        if (response instanceof SamGovOpportunityResponse samGov) {
            samGov.setAwardAmountConverted(currencyService.toMonetaryAmount(
                    samGov.getAwardAmount(), samGov.getAwardAmountCurrency(), workspaceId));
        }
        return response;
    }

    private SamGovOpportunityResponse createSamGovResponse(OpportunityFullDTO opportunityFullDTO, int opportunityId) {
        var response = new SamGovOpportunityResponse().buildResponse(opportunityFullDTO);
        var alignment = samGovRepo.findByOpportunityId(opportunityId);
        // With no alignment row, profileDefined is not set and no scores are built, so the
        // response goes out without scores.
        if (alignment != null) {
            response.setProfileDefined(true);
            response.buildScores(alignment);
        }
        return response;
    }

    private EbuyOpportunityResponse createEbuyResponse(OpportunityFullDTO opportunityFullDTO, int opportunityId) {
        var response = new EbuyOpportunityResponse().buildResponse(opportunityFullDTO);
        var alignment = ebuyRepo.findByOpportunityId(opportunityId);
        if (alignment != null) {
            response.setProfileDefined(true);
            response.buildScores(alignment);
        }
        return response;
    }

    private UkTenderOpportunityResponse createUkTenderResponse(OpportunityFullDTO opportunityFullDTO,
                                                               int opportunityId) {
        var response = new UkTenderOpportunityResponse().buildResponse(opportunityFullDTO);
        var alignment = ukTenderRepo.findByOpportunityId(opportunityId);
        if (alignment != null) {
            response.setProfileDefined(true);
            response.buildScores(alignment);
        }
        return response;
    }
}
