/*
 * A user's edit of a tracked eBuy opportunity: its id and the eBuy detail fields.
 */
package com.calvitra.ebuy.domain;

import com.calvitra.nextgen.domain.EntityRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class EbuyRequest extends EntityRequest {

    private Integer id;
    private String uPiid;
    private String followOnRequirement;
    private String previousRfiInfo;
    private String contractType;
    private String delivery;
    private String awardMethod;
    private String category;
    private String contactEmail;
    private String contactName;
    private String contactPhone;
    private String competitionType;
    private String naicsCode;
    private String contractVehicle;
    /** ISO date (yyyy-MM-dd), or blank for none. */
    private String qaDeadline;
}
