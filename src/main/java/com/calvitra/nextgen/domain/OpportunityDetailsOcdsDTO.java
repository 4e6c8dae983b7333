/*
 * Details of a UK tender opportunity (OPPORTUNITY_DETAILS_OCDS), copied from its OCDS record when
 * tracked; the external id is the ocid.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Lombok builds getters, setters, equals, hashCode and toString here, with equality and the
 * printed form also covering opportunityId and externalId from the parent class, and the builder
 * can set those parent fields alongside these. For the array fields, equals compares contents, not
 * references. Getters hand back the stored array itself, so a caller that changes an element
 * changes this object.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDetailsOcdsDTO extends OpportunityDetailsDTO {
    private String ocid;
    private String sourceCode;
    private String latestReleaseId;
    private LocalDateTime latestReleaseDate;
    private String tenderReference;
    private String status;
    private LocalDateTime publishedDate;
    private LocalDateTime submissionDeadline;
    private LocalDateTime enquiryDeadline;
    private String procurementStage;
    private String procurementCategory;
    private String procedureType;
    private String procurementMethod;
    private String legalBasis;
    private String aboveThreshold;
    /**
     * Being a Boolean rather than a boolean, this can be null, which is distinct from false.
     */
    private Boolean frameworkAgreement;
    private BigDecimal estimatedValue;
    private String currency;
    private String cpvCode;
    private String cpvDescription;
    /**
     * Each array field can hold several values for one opportunity. It is null when nothing was
     * set.
     */
    private String[] additionalCpvCodes;
    private String buyerName;
    private String buyerId;
    private String buyerStreetAddress;
    private String buyerLocality;
    private String buyerPostalCode;
    private String buyerRegion;
    private String buyerCountry;
    private String buyerType;
    private String buyerWebsite;
    private String contactName;
    private String contactEmail;
    private String contactTelephone;
    private String[] deliveryRegion;
    private String deliveryCountry;
    private String deliveryLocationDescription;
    private Integer numberOfLots;
    private String noticeType;
    private String noticeTypeDescription;
    private String[] allTenderReferences;
    private String[] allNoticeTypes;
    private String[] allNoticeTypeDescriptions;
    private String[] suitability;
    /**
     * These JSONB fields keep the record's nested sections as JSON text instead of mapping them
     * onto typed fields, so readers must parse them themselves.
     */
    private JSONB documents;
    private JSONB contracts;
    private JSONB planning;
    private JSONB awards;
    private JSONB lots;
    private JSONB relatedProcesses;
    private JSONB tender;
    private JSONB parties;
    private String[] relatedProcessOcids;
    private String link;
    private LocalDateTime createdDate;
}
