/*
 * One workspace's licence and seat usage, for the workspace usage report (JSON list and CSV).
 */
package com.calvitra.usermanagement;

import com.calvitra.license.entity.LicenseType;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceUsage {

  private int workspaceId;
  private String workspaceName;
  private LicenseType licenseType;
  /** Seats the licence grants. */
  private int numberOfLicenses;
  /** Users holding the licensed {@code user} role in the workspace. */
  private int licensedUsers;
  /** All users that belong to the workspace. */
  private int totalUsers;
  private LocalDate expiryDate;
  /** Last sign-in to the workspace, or null when nobody signed in yet. */
  private LocalDate lastSignIn;
}
