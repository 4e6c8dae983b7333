/*
 * The workspace's eBuy organisation profile used for best-fit scoring, at /nextgen/organisation/ebuy:
 * read it, save it (re-scored in the background) and poll the save's status.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.service.BaseOrganisationProfileService;
import com.calvitra.nextgen.service.EbuyOrganisationService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen/organisation/ebuy")
@RequiredArgsConstructor
public class EbuyOrganisationController extends BaseOrganisationProfileController<EbuyOrganisation> {

  private final EbuyOrganisationService organisationService;

  @Override
  protected BaseOrganisationProfileService<EbuyOrganisation> getService() {
    return organisationService;
  }
}
