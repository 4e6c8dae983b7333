/*
 * Generic REST base that serves one organisation profile of type T through a service the subclass
 * supplies. GET returns the stored profile. PUT hands a new profile to the service and answers 202
 * Accepted with a save status. GET /save-status reports that status later. Every handler calls
 * getService() on each request and adds no logic of its own.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.BaseOrganisationProfile;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.service.BaseOrganisationProfileService;

import java.sql.SQLException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

public abstract class BaseOrganisationProfileController<T extends BaseOrganisationProfile> {

  @GetMapping
  public ResponseEntity<T> get() throws SQLException {
    return ResponseEntity.ok(getService().getProfile());
  }

  /**
   * The 202 status and the returned ProfileSaveStatus let a client follow the save through
   * /save-status. The service's in-progress and unavailable exceptions leave this handler
   * unchanged.
   */
  @PutMapping
  public ResponseEntity<ProfileSaveStatus> save(@RequestBody T profile) throws ProfileSaveInProgressException, ProfileSaveUnavailableException {
    return ResponseEntity.accepted().body(getService().saveProfile(profile));
  }

  @GetMapping("/save-status")
  public ResponseEntity<ProfileSaveStatus> getSaveStatus() {
    return ResponseEntity.ok(getService().getSaveStatus());
  }

  /**
   * Called on every request, so the subclass alone decides which service backs all three
   * endpoints.
   */
  protected abstract BaseOrganisationProfileService<T> getService();
}
