/*
 * One UK tender (OCDS record) as its detail page shows it: the record's fields (notice, buyer,
 * procurement, dates, value, CPV codes, delivery, contact, documents and the OCDS blocks), the
 * workspace's business alignment score, and whether the workspace tracks it and whether that
 * opportunity is archived.
 */
package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jooq.JSONB;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchOcdsDetail {
    private Integer id;
    private String sourceCode;
    private String ocid;
    private String title;
    private String description;
    private String status;
    private String noticeType;
    private String noticeTypeDescription;
    private String tenderReference;
    private String procurementStage;
    private String procurementCategory;
    private String procurementMethod;
    private String procedureType;
    private String legalBasis;
    private String aboveThreshold;
    private Boolean frameworkAgreement;
    private LocalDateTime publishedDate;
    private LocalDateTime submissionDeadline;
    private OffsetDateTime enquiryDeadline;
    private OffsetDateTime latestReleaseDate;
    private BigDecimal estimatedValue;
    private String currency;
    private String cpvCode;
    private String cpvDescription;
    private String[] additionalCpvCodes;
    private String buyerName;
    private String buyerType;
    private String buyerStreetAddress;
    private String buyerLocality;
    private String buyerPostalCode;
    private String buyerRegion;
    private String buyerCountry;
    private String buyerWebsite;
    private String contactName;
    private String contactEmail;
    private String contactTelephone;
    private String[] deliveryRegion;
    private String deliveryCountry;
    private String deliveryLocationDescription;
    private Integer numberOfLots;
    private String[] suitability;
    @JsonRawValue
    private JSONB documents;
    @JsonRawValue
    private JSONB lots;
    private UkTenderBusinessAlignmentScore score;
    private boolean tracked;
    private boolean archived;
}
