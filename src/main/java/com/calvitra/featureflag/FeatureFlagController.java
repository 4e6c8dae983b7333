/*
 * Feature flags for clients: GET /api/feature-flags answers every flag's public name with its
 * resolved value, for the web app and for add-in bearer calls (BearerAllowedRoutes). Holders of
 * the feature_flag system role list the flags' details and set or clear a flag's override under
 * /api/admin/feature-flags; a name no flag has is answered 404.
 */
package com.calvitra.featureflag;

import com.calvitra.common.ContextManager;
import com.calvitra.featureflag.dto.FeatureFlagDetailDto;
import com.calvitra.featureflag.exception.UnknownFeatureFlagException;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class FeatureFlagController {

    private static final String FEATURE_FLAG_ROLE = "hasAuthority('ROLE_FEATURE_FLAG')";

    private final FeatureFlagService featureFlagService;

    /** Body of an override: the value the flag is to resolve to. */
    public record FeatureFlagOverrideRequest(boolean enabled) {
    }

    @GetMapping("/feature-flags")
    public Map<String, Boolean> getFeatureFlags() {
        return featureFlagService.getAllResolved();
    }

    @PreAuthorize(FEATURE_FLAG_ROLE)
    @GetMapping("/admin/feature-flags")
    public List<FeatureFlagDetailDto> listFeatureFlags() {
        return featureFlagService.listAll();
    }

    @PreAuthorize(FEATURE_FLAG_ROLE)
    @PutMapping("/admin/feature-flags/{publicName}")
    public FeatureFlagDetailDto setOverride(@PathVariable String publicName, @RequestBody FeatureFlagOverrideRequest request) {
        return featureFlagService.setOverride(publicName, request.enabled(), ContextManager.getContext().getUsername());
    }

    @PreAuthorize(FEATURE_FLAG_ROLE)
    @DeleteMapping("/admin/feature-flags/{publicName}")
    public FeatureFlagDetailDto clearOverride(@PathVariable String publicName) {
        return featureFlagService.clearOverride(publicName);
    }

    @ExceptionHandler(UnknownFeatureFlagException.class)
    public ResponseEntity<Void> handleUnknownFlag() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }
}
