/*
 * The acceptable-use policy for the signed-in user, outside /api/* so that AupApiGateFilter lets
 * it through: GET /aup answers the version in force (empty when none is) and whether the user has
 * accepted it; POST /aup/accept records the user's acceptance of that version.
 */
package com.calvitra.aup.controller;

import com.calvitra.aup.service.AupAcceptanceService;
import com.calvitra.common.ContextManagerService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/aup", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class AupController {

    private final AupAcceptanceService aupAcceptanceService;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public Map<String, Object> getAup() {
        String username = contextManagerService.getContext().getUsername();
        return Map.of("aupVersion", aupAcceptanceService.getCurrentVersion(),
                "accepted", aupAcceptanceService.hasAcceptedCurrentVersion(username));
    }

    @PostMapping("/accept")
    public ResponseEntity<Void> accept() {
        aupAcceptanceService.accept(contextManagerService.getContext().getUsername());
        return ResponseEntity.noContent().build();
    }
}
