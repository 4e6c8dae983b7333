/*
 * The eBuy integration settings kept as JSON in ebuy_settings.settings: whether eBuy RFQs are
 * received, whether set-up of the receiving mailbox is under way, the address RFQ notifications
 * are sent to, and the administrator's address.
 */
package com.calvitra.ebuy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EbuySettings implements Serializable {

    @Builder.Default
    @JsonProperty("ebuyEnabled")
    private Boolean ebuyEnabled = Boolean.FALSE;

    @Builder.Default
    @JsonProperty("inProgress")
    private Boolean inProgress = Boolean.FALSE;

    @JsonProperty("generatedEmail")
    private String generatedEmail;

    @JsonProperty("adminEmailAddress")
    private String adminEmailAddress;
}
