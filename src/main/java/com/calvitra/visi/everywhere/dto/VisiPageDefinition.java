/*
 * Declares one page and checks the declaration up front. The canonical constructor tests the
 * params against each other, against the activity target and against the names VisiToolScope
 * takes, then freezes every list. The shorter constructors all lead into it with defaults: no
 * ignored state keys, no guidance, breadcrumb equal to the title, no activity target, no
 * citations, and identity equal to the required params. After construction, missingParams and
 * identityValues read the same normalized params from a VisiPageContext. The first reports which
 * required params are unusable, and the second builds a canonical, ordered map of the identity
 * params. The reserved-name set is built from VisiToolScope's record components, so a component
 * added there becomes a name no page may require.
 */
package com.calvitra.visi.everywhere.dto;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The declaration of one page Visi Everywhere helps: its params, the tools it binds, and how it is labelled
 * and summarized.
 *
 * <ul>
 *   <li>{@link #toolNames} — the tool names bound to the page.
 *   <li>{@link #requiredParams} — every param the page needs before its tools can run. None of them may use a
 *       name reserved by {@link VisiToolScope}.
 *   <li>{@link #identityParams} — the subset of {@link #requiredParams} that names which record the page is
 *       about; defaults to {@link #requiredParams}. See {@link #identityValues}.
 *   <li>{@link #activityTarget} — how this page records activity, or {@code null} for a page that records none.
 *       Every param it reads must be required.
 *   <li>{@link #breadcrumbLabel} — the short name the page is shown under; the shorter constructors use the
 *       title.
 *   <li>{@link #summaryGuidance} — optional guidance on how to summarize this page's state; blank becomes
 *       {@code null}.
 *   <li>{@link #summaryIgnoredStateKeys} — page-state entries a summarizer should ignore for this page.
 * </ul>
 */
public record VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                                 List<String> requiredParams, List<String> identityParams, boolean supportsCitations,
                                 VisiActivityTarget activityTarget, String breadcrumbLabel, String summaryGuidance,
                                 List<String> summaryIgnoredStateKeys) {

    // Validates the declaration and normalizes every list to an immutable copy.
    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams, boolean supportsCitations,
                              VisiActivityTarget activityTarget, String breadcrumbLabel, String summaryGuidance,
                              List<String> summaryIgnoredStateKeys) {
        // The blank pageId check comes first because every later error message quotes the pageId.
        if (StringUtils.isBlank(pageId)) throw new IllegalArgumentException("A Visi Everywhere page needs a pageId");
        // Both title and description must be non-blank, so one check rejects either gap.
        if (StringUtils.isBlank(title) || StringUtils.isBlank(description)) throw new IllegalArgumentException("Page '" + pageId + "' needs a non-blank title and description");
        if (StringUtils.isBlank(breadcrumbLabel)) throw new IllegalArgumentException("Page '" + pageId + "' needs a non-blank breadcrumb label");
        // A null list becomes empty; List.copyOf also rejects null elements with a
        // NullPointerException.
        toolNames = toolNames == null ? List.of() : List.copyOf(toolNames);
        // A null list of required params becomes empty, so a page that needs no params is valid.
        List<String> required = requiredParams == null ? List.of() : List.copyOf(requiredParams);
        // For example, requiredParams ["documentId", "workspaceId"] is refused and the message
        // lists [workspaceId], because workspaceId is a VisiToolScope component.
        List<String> reserved = required.stream().filter(RESERVED_PARAM_NAMES::contains).toList();
        if (!reserved.isEmpty()) {
            // VisiToolScope owns these names, so a page param using one of them is refused.
            throw new IllegalArgumentException(
                    "Page '" + pageId + "' requires params using reserved names: " + reserved);
        }
        // Default to the required params, so a page that identifies on its full set needs nothing more.
        List<String> identity = identityParams == null ? required : List.copyOf(identityParams);
        // The identity params must be a subset of the required ones: with required [a, b] and
        // identity [a, c], this collects [c] and the constructor throws.
        List<String> notRequired = identity.stream().filter(param -> !required.contains(param)).toList();
        if (!notRequired.isEmpty()) {
            throw new IllegalArgumentException(
                    "Page '" + pageId + "' identifies on params it does not require: " + notRequired);
        }
        // Only an explicitly empty identity list reaches this check, since null was already
        // defaulted. A page with no params and no identity passes.
        if (identity.isEmpty() && !required.isEmpty()) {
            throw new IllegalArgumentException(
                    "Page '" + pageId + "' requires params but declares no identityParams: " + required);
        }
        // The activity target may only read params the page requires.
        List<String> unreadable = activityTarget == null ? List.of()
                : activityTarget.paramsRead().stream().filter(param -> !required.contains(param)).toList();
        // For example, a target that reads [ownerId] on a page requiring only [documentId] throws
        // and lists [ownerId].
        if (!unreadable.isEmpty()) {
            throw new IllegalArgumentException(
                    "Page '" + pageId + "' records activity against params it does not require: " + unreadable);
        }
        // The normalized values are written back into the parameters, and the field assignments
        // below read from them.
        requiredParams = required;
        identityParams = identity;
        // Blank guidance becomes null, so readers only need to test for null.
        summaryGuidance = StringUtils.isBlank(summaryGuidance) ? null : summaryGuidance;
        summaryIgnoredStateKeys = summaryIgnoredStateKeys == null ? List.of() : List.copyOf(summaryIgnoredStateKeys);

        // A canonical constructor written in full form must assign every field itself, so none of
        // these lines may be dropped.
        this.pageId = pageId;
        this.title = title;
        this.description = description;
        this.toolNames = toolNames;
        this.requiredParams = requiredParams;
        this.identityParams = identityParams;
        this.supportsCitations = supportsCitations;
        this.activityTarget = activityTarget;
        this.breadcrumbLabel = breadcrumbLabel;
        this.summaryGuidance = summaryGuidance;
        this.summaryIgnoredStateKeys = summaryIgnoredStateKeys;
    }

    /**
     * Has no ignored state keys.
     */
    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams, boolean supportsCitations,
                              VisiActivityTarget activityTarget, String breadcrumbLabel, String summaryGuidance) {
        this(pageId, title, description, toolNames, requiredParams, identityParams, supportsCitations, activityTarget,
                breadcrumbLabel, summaryGuidance, List.of());
    }

    /**
     * Has no summary guidance and no ignored state keys.
     */
    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams, boolean supportsCitations,
                              VisiActivityTarget activityTarget, String breadcrumbLabel) {
        this(pageId, title, description, toolNames, requiredParams, identityParams, supportsCitations, activityTarget,
                breadcrumbLabel, null, List.of());
    }

    // The breadcrumb label defaults to the page title.
    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams, boolean supportsCitations,
                              VisiActivityTarget activityTarget) {
        // Passing the title here makes it the breadcrumb.
        this(pageId, title, description, toolNames, requiredParams, identityParams, supportsCitations, activityTarget,
                title);
    }

    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams, boolean supportsCitations) {
        // Records no activity, because the activity target is null.
        this(pageId, title, description, toolNames, requiredParams, identityParams, supportsCitations, null, title);
    }

    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams, List<String> identityParams) {
        // Has no citation support and no activity target.
        this(pageId, title, description, toolNames, requiredParams, identityParams, false, null, title);
    }

    public VisiPageDefinition(String pageId, String title, String description, List<String> toolNames,
                              List<String> requiredParams) {
        // identityParams null, so the canonical constructor defaults it to requiredParams.
        this(pageId, title, description, toolNames, requiredParams, null, false, null, title);
    }

    /**
     * The required params the normalized context is missing or has blank. A {@code null} context has no
     * params, so every required param is missing.
     */
    public List<String> missingParams(VisiPageContext context) {
        // Reads the same normalized params that identityValues reads, so both methods agree on
        // what the context holds.
        Map<String, String> params = context == null ? Map.of() : context.normalized().params();
        // The result follows requiredParams order, and a blank value counts as missing. For
        // example, with required [docId, section] and params {docId: "7", section: " "}, the
        // result is [section].
        return requiredParams.stream().filter(p -> StringUtils.isBlank(params.get(p))).toList();
    }

    /**
     * The identity params this context supplies, in a canonical form, keyed by param name. Params the context
     * lacks are left out.
     */
    public Map<String, String> identityValues(VisiPageContext context) {
        // A null context gives an empty map.
        Map<String, String> params = context == null ? Map.of() : context.normalized().params();
        // A LinkedHashMap keeps identityParams order, so equal identities produce maps that
        // iterate the same way.
        Map<String, String> identity = new LinkedHashMap<>();
        // Example: identity [ownerType, id], where ownerType is the target's owner-type param, and
        // params {ownerType: " doc ", id: "007"} give {ownerType: "DOC", id: "7"}.
        for (String param : identityParams) {
            // The owner type is upper-cased; every other param is trimmed and, if numeric, normalized.
            String canonical = param.equals(ownerTypeParam()) ? canonicalOwnerType(params.get(param))
                    : canonical(params.get(param));
            // Only a param absent from the map is left out; a present but blank value is kept in
            // its trimmed form.
            if (canonical != null) identity.put(param, canonical);
        }
        return identity;
    }

    private String ownerTypeParam() {
        // Without an activity target this is null, so no identity param gets the owner-type
        // treatment, because equals(null) is false.
        return activityTarget == null ? null : activityTarget.ownerTypeParam();
    }

    private static String canonicalOwnerType(String value) {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    // Trims the value and writes an integer in its plain form (" 042" becomes "42"); other text stays verbatim.
    private static String canonical(String value) {
        // A null value stays null, so identityValues leaves the param out.
        if (value == null) return null;
        String trimmed = value.trim();
        try {
            // parseInt accepts a sign, so "+7" becomes "7". A value outside int range, such as a
            // very long digit string, fails to parse and is kept verbatim.
            return Integer.toString(Integer.parseInt(trimmed));
        } catch (NumberFormatException notAnId) {
            return trimmed;
        }
    }

    /**
     * Param names a page may not require: {@code pageId}, {@code scope} and every {@link VisiToolScope}
     * component name, read by reflection.
     */
    private static final Set<String> RESERVED_PARAM_NAMES = Stream
            .concat(Stream.of("pageId", "scope"),
                    Arrays.stream(VisiToolScope.class.getRecordComponents()).map(RecordComponent::getName))
            .collect(Collectors.toUnmodifiableSet());
}
