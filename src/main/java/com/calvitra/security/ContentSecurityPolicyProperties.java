/*
 * Binds settings under the vtdocs.csp prefix into a Spring bean describing a Content Security
 * Policy: a delivery mode, a report URI, a raw policy string, per-directive source lists with
 * defaults, and feature toggles. directives() turns the per-directive fields into one ordered map
 * keyed by CSP directive name, which is what callers read.
 */
package com.calvitra.security;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "vtdocs.csp")
public class ContentSecurityPolicyProperties {

    /**
     * Enforcing is the default; REPORT_ONLY has to be set explicitly in configuration.
     */
    private Mode mode = Mode.ENFORCE;
    private String reportUri = "";
    private String policy = "";
    private String reportOnlyStyleSrc = "";
    private Features features = new Features();

    private String defaultSrc = "'self'";
    private String scriptSrc = "'self'";
    private String styleSrc = "'self' https://fonts.googleapis.com";
    private String fontSrc = "'self' https://fonts.gstatic.com";
    private String imgSrc = "'self' data: blob:";
    private String connectSrc = "'self'";
    private String frameSrc = "'self'";
    private String workerSrc = "'self' blob:";
    private String mediaSrc = "'self'";
    private String objectSrc = "'none'";
    private String baseUri = "'self'";
    private String formAction = "'self'";
    private String manifestSrc = "'self'";
    /**
     * Has no default, so it stays null unless configured, and directives() does not put it in the
     * map.
     */
    private String frameAncestors;

    /**
     * A LinkedHashMap keeps insertion order, so iterating always yields default-src first and
     * manifest-src last, giving a stable directive order.
     */
    public Map<String, String> directives() {
        Map<String, String> directives = new LinkedHashMap<>();
        directives.put("default-src", defaultSrc);
        directives.put("script-src", scriptSrc);
        directives.put("style-src", styleSrc);
        directives.put("font-src", fontSrc);
        directives.put("img-src", imgSrc);
        directives.put("connect-src", connectSrc);
        directives.put("frame-src", frameSrc);
        directives.put("worker-src", workerSrc);
        directives.put("media-src", mediaSrc);
        directives.put("object-src", objectSrc);
        directives.put("base-uri", baseUri);
        directives.put("form-action", formAction);
        directives.put("manifest-src", manifestSrc);
        return directives;
    }

    /**
     * The flags are Boolean wrappers, so any flag left out of configuration is null rather than
     * false.
     */
    @Data
    public static class Features {
        private Boolean officeAddIn;
        private Boolean calvitraWebsite;
        private Boolean intercom;
        private Boolean clarity;
        private Boolean sentry;
    }

    public enum Mode {
        ENFORCE,
        REPORT_ONLY
    }
}
