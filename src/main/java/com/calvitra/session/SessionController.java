/*
 * Exposes the session timeout to a browser client. At startup the container's session timeout is
 * converted to seconds. /config reports that value with the warning lead time, and /extend returns
 * the absolute expiry in epoch milliseconds together with the server clock value it was computed
 * from.
 */
package com.calvitra.session;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/session")
@RequiredArgsConstructor
public class SessionController {

  private static final long MILLIS_PER_SECOND = 1000L;
  private static final int SECONDS_PER_MINUTE = 60;
  /** Fallback when the container has no configured session timeout. */
  private static final int DEFAULT_TIMEOUT_SECONDS = 1800;

  private final ServletContext servletContext;

  /** How many seconds before the end of the session the user sees the warning. */
  @Value("${session.timeout.warning-lead-seconds:120}")
  private int warningLeadSeconds;

  /** Container session timeout in seconds, resolved once at startup. */
  private int timeoutSeconds;

  /**
   * Resolves the session timeout once at startup from the container setting (in minutes),
   * falling back to {@link #DEFAULT_TIMEOUT_SECONDS} when none is configured.
   */
  @PostConstruct
  void resolveTimeoutFromContainer() {
    // getSessionTimeout reports minutes, and 0 or below means none is set, so 30 becomes 1800
    // seconds and 0 falls back to the 1800 default.
    final int container = servletContext.getSessionTimeout();
    this.timeoutSeconds = container > 0 ? container * SECONDS_PER_MINUTE : DEFAULT_TIMEOUT_SECONDS;
  }

  @PostMapping(value = "/extend", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> extend(final HttpServletRequest request) {
    // Both response fields come from this one timestamp, so expiresAt minus serverTime equals the
    // inactivity window, e.g. 1800 s gives 1,800,000 ms.
    final long now = System.currentTimeMillis();
    // Passing false keeps this endpoint from creating a session when none exists.
    final HttpSession session = request.getSession(false);
    // Without a live session, fall back to the configured timeout.
    final long expiresAt = (session != null)
        ? now + session.getMaxInactiveInterval() * MILLIS_PER_SECOND
        : now + timeoutSeconds * MILLIS_PER_SECOND;
    return ResponseEntity.ok(Map.of(
        "expiresAt", expiresAt,
        "serverTime", now));
  }

  @GetMapping(value = "/config", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> config() {
    // timeoutSeconds is the value resolved at startup, not the current session's own interval,
    // which /extend uses when a session exists.
    return ResponseEntity.ok(Map.of(
        "enabled", true,
        "timeoutSeconds", timeoutSeconds,
        "warningLeadSeconds", warningLeadSeconds));
  }
}
