/*
 * Provides shared temp-directory handling for download jobs. Subclasses supply a prefix, create
 * one directory per run and hand it back for deletion. The cleanup setting, true by default, turns
 * both the per-run deletion and the sweep of leftovers on or off.
 */
package com.calvitra.jobs;

import com.calvitra.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.quartz.Job;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
abstract class SamGovDownloadJob implements Job {

  @Value("${opportunity.datasource.sam.cleanup:true}")
  private String cleanup;

  /**
   * Captured when the instance is created; the sweep of earlier runs scans this root.
   */
  private String tempRoot = System.getProperty("java.io.tmpdir");

  protected abstract String downloadDirectoryPrefix();

  /**
   * Removes directories with this job's prefix that earlier runs left under
   * {@code java.io.tmpdir} without running {@link #cleanupTempDir}. Does
   * nothing when cleanup is disabled.
   */
  protected void deleteDownloadsFromEarlierRuns() {
    if (isCleanupEnabled()) {
      FileUtils.deleteTempDirsFromEarlierRuns(Path.of(tempRoot), downloadDirectoryPrefix());
    }
  }

  protected String createDownloadDirectory() throws IOException {
    return FileUtils.createSecureTempDir(downloadDirectoryPrefix());
  }

  protected void cleanupTempDir(String tempDownloadDirectory) {
    if (isCleanupEnabled() && tempDownloadDirectory != null) {
      try {
        FileUtils.deleteDirectory(java.nio.file.Path.of(tempDownloadDirectory));
      } catch (IOException exception) {
        // Deletion failures are logged, not thrown, so a call from a finally block never replaces
        // the job's own exception.
        log.error("Failed to cleanup temporary directory: {}", tempDownloadDirectory, exception);
      }
    }
  }

  private boolean isCleanupEnabled() {
    // Only the text "true", in any letter case, enables cleanup; values such as "yes" or "1"
    // disable it.
    return cleanup.equalsIgnoreCase("true");
  }

}
