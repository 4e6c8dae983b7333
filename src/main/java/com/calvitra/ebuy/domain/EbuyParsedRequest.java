/*
 * An eBuy RFQ as read from a notification e-mail, for the workspace that received it.
 */
package com.calvitra.ebuy.domain;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class EbuyParsedRequest {

    private String requestId;
    private Integer workspaceId;
    /** An EbuyEmailStatus value. */
    private String status;
    private String requestTitle;
    private String vehicleName;
    private String contractVehicle;
    private String contactName;
    private String departmentAgency;
    private String subTier;
    private OffsetDateTime postedDate;
    private OffsetDateTime dueDate;
}
