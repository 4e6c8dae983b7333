/*
 * The workspace's SAM.gov organisation profile used for best-fit scoring, at /nextgen/organisation/samgov:
 * read it, save it (re-scored in the background) and poll the save's status.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.service.BaseOrganisationProfileService;
import com.calvitra.nextgen.service.SamGovOrganisationService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen/organisation/samgov")
@RequiredArgsConstructor
public class SamGovOrganisationController extends BaseOrganisationProfileController<SamGovOrganisation> {

  private final SamGovOrganisationService organisationService;

  @Override
  protected BaseOrganisationProfileService<SamGovOrganisation> getService() {
    return organisationService;
  }
}
