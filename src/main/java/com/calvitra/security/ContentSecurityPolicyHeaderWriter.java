/*
 * Writes the Content Security Policy header on every response of the main security chain. The
 * policy is vtdocs.csp.policy when set; otherwise it is built from the per-directive settings,
 * widened by the enabled features (Office add-in, Intercom, Clarity, Sentry, the product website
 * framing the app) and ended with report-uri when one is configured. In REPORT_ONLY mode the
 * header is Content-Security-Policy-Report-Only and report-only-style-src, when set, replaces
 * style-src.
 */
package com.calvitra.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.stereotype.Component;

@Component
public class ContentSecurityPolicyHeaderWriter implements HeaderWriter {

    /**
     * Only one of these two header names is written per response, chosen by the configured mode.
     */
    static final String CSP_HEADER = "Content-Security-Policy";
    static final String CSP_REPORT_ONLY_HEADER = "Content-Security-Policy-Report-Only";

    private final ContentSecurityPolicyProperties properties;

    public ContentSecurityPolicyHeaderWriter(ContentSecurityPolicyProperties properties) {
        this.properties = properties;
    }

    @Override
    public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
        boolean reportOnly = properties.getMode() == ContentSecurityPolicyProperties.Mode.REPORT_ONLY;
        String header = reportOnly ? CSP_REPORT_ONLY_HEADER : CSP_HEADER;
        // An existing header with the chosen name is left as it is, so a policy set earlier in the
        // response wins over this one; the other header name is not checked.
        if (!response.containsHeader(header)) {
            response.setHeader(header, buildPolicy(reportOnly));
        }
    }

    /**
     * A non-blank full policy is returned trimmed and wins outright: the report-only style, the
     * frame-ancestors setting, the features and the report URI are then all ignored.
     */
    String buildPolicy(boolean reportOnly) {
        if (StringUtils.isNotBlank(properties.getPolicy())) {
            return properties.getPolicy().trim();
        }
        // Directives are changed in place below and written out in this map's iteration order.
        Map<String, String> directives = properties.directives();
        if (reportOnly && StringUtils.isNotBlank(properties.getReportOnlyStyleSrc())) {
            directives.put("style-src", properties.getReportOnlyStyleSrc());
        }
        // The frame-ancestors setting replaces the directive's base value; the feature steps below
        // then append to it rather than replace it.
        if (StringUtils.isNotBlank(properties.getFrameAncestors())) {
            directives.put("frame-ancestors", properties.getFrameAncestors());
        }
        ContentSecurityPolicyProperties.Features features = properties.getFeatures();
        // A null feature flag counts as off.
        if (Boolean.TRUE.equals(features.getOfficeAddIn())) {
            add(directives, "script-src", "https://appsforoffice.microsoft.com");
            add(directives, "connect-src", "https://appsforoffice.microsoft.com");
            add(directives, "frame-ancestors", "'self' https://*.office.com https://*.officeapps.live.com "
                    + "https://*.sharepoint.com https://*.microsoft365.com");
        }
        if (Boolean.TRUE.equals(features.getCalvitraWebsite())) {
            // When the Office add-in is also on, 'self' still appears only once, because add skips
            // sources the directive already lists.
            add(directives, "frame-ancestors", "'self' https://*.calvitra.com");
        }
        if (Boolean.TRUE.equals(features.getIntercom())) {
            add(directives, "script-src", "https://widget.intercom.io https://js.intercomcdn.com");
            add(directives, "connect-src", "https://*.intercom.io wss://*.intercom.io https://*.intercomcdn.com");
            add(directives, "img-src", "https://*.intercomcdn.com https://*.intercomassets.com");
            add(directives, "font-src", "https://js.intercomcdn.com");
            add(directives, "frame-src", "https://*.intercom.io");
            add(directives, "media-src", "https://js.intercomcdn.com");
        }
        if (Boolean.TRUE.equals(features.getClarity())) {
            add(directives, "script-src", "https://*.clarity.ms");
            add(directives, "connect-src", "https://*.clarity.ms");
            add(directives, "img-src", "https://*.clarity.ms");
        }
        if (Boolean.TRUE.equals(features.getSentry())) {
            add(directives, "connect-src", "https://*.sentry.io https://*.ingest.sentry.io");
        }
        StringBuilder policy = new StringBuilder();
        // Blank directives are dropped. Each kept one ends in "; ", and the final trim removes
        // only the space, so {default-src: "'self'"} with report URI "/csp" yields "default-src
        // 'self'; report-uri /csp;".
        directives.forEach((name, sources) -> {
            if (StringUtils.isNotBlank(sources)) {
                policy.append(name).append(' ').append(sources.trim()).append("; ");
            }
        });
        if (StringUtils.isNotBlank(properties.getReportUri())) {
            policy.append("report-uri ").append(properties.getReportUri().trim()).append("; ");
        }
        return policy.toString().trim();
    }

    /** Appends sources to a directive, skipping those it already lists. */
    private static void add(Map<String, String> directives, String name, String sources) {
        // A missing directive starts from the empty string, so its first source gets no leading
        // space.
        StringBuilder value = new StringBuilder(StringUtils.defaultString(directives.get(name)).trim());
        for (String source : sources.split(" ")) {
            if (!(" " + value + " ").contains(" " + source + " ")) {
                if (!value.isEmpty()) {
                    value.append(' ');
                }
                value.append(source);
            }
        }
        directives.put(name, value.toString());
    }
}
