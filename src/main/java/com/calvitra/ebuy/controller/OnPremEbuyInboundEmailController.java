/*
 * Manages inbound mail server settings for eBuy under /ebuy/inboundEmail, and is registered only
 * when OnPremiseModeCondition matches. Reads and saves go to OnPremInboundEmailSettingsService. A
 * connection test is handed to the same service. Failures are turned into a JSON map with a single
 * "detail" entry. Because every handler returns ResponseEntity, Spring writes the bodies directly
 * even though the class is a plain @Controller.
 */
package com.calvitra.ebuy.controller;

import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.exceptions.InvalidInboundEmailSettingsException;
import com.calvitra.inboundemail.service.InboundEmailConnectionFailure;
import com.calvitra.inboundemail.service.OnPremInboundEmailSettingsService;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@AllArgsConstructor
@Conditional(OnPremiseModeCondition.class)
@RequestMapping("/ebuy")
@Slf4j
public class OnPremEbuyInboundEmailController {
    /**
     * Used as the only key in every error body, so clients read the reason from one field.
     */
    private static final String DETAIL = "detail";

    private final OnPremInboundEmailSettingsService settingsService;

    @GetMapping("/inboundEmail")
    public ResponseEntity<InboundMailServerSettings> getInboundEmailSettings() {
        // Always answers 200 with whatever getSettingsWithoutSecrets returns; this handler maps no
        // error case.
        return ResponseEntity.ok(settingsService.getSettingsWithoutSecrets());
    }

    @PostMapping("/inboundEmail")
    public ResponseEntity<Map<String, String>> saveInboundEmailSettings(
            @RequestBody InboundMailServerSettings settings
    ) {
        try {
            settingsService.upsertSettings(settings);
            // Success carries an empty body, so callers should check the status code rather than
            // parse content.
            return ResponseEntity.ok().build();
        } catch (InvalidInboundEmailSettingsException e) {
            // A settings validation failure becomes 400 with the exception message as the detail.
            return ResponseEntity.badRequest().body(Map.of(DETAIL, e.getMessage()));
        }
    }

    @PostMapping("/inboundEmail/test")
    public ResponseEntity<Map<String, String>> testInboundEmailConnection(
            @RequestBody InboundMailServerSettings settings
    ) {
        try {
            settingsService.testConnection(settings);
            return ResponseEntity.ok().build();
        } catch (InvalidInboundEmailSettingsException e) {
            return ResponseEntity.badRequest().body(Map.of(DETAIL, e.getMessage()));
        } catch (Exception e) {
            log.warn("Inbound email connection test failed", e);
            // Other failures give 500, with text from InboundEmailConnectionFailure.describe
            // rather than the raw exception; the full stack trace goes only to the log.
            return ResponseEntity.internalServerError()
                    .body(Map.of(DETAIL, InboundEmailConnectionFailure.describe(e)));
        }
    }
}
