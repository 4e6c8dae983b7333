/*
 * The workspace's UK tender organisation profile used for best-fit scoring, at
 * /nextgen/organisation/ocds: read it, save it (re-scored in the background) and poll the save's
 * status.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.service.BaseOrganisationProfileService;
import com.calvitra.nextgen.service.UkTenderOrganisationService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen/organisation/ocds")
@RequiredArgsConstructor
public class UkTenderOrganisationController extends BaseOrganisationProfileController<UkTenderOrganisation> {

  private final UkTenderOrganisationService organisationService;

  @Override
  protected BaseOrganisationProfileService<UkTenderOrganisation> getService() {
    return organisationService;
  }
}
