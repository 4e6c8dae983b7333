/*
 * Carries one request's state to every tool call. The caller builds it, wraps it with
 * asToolContext, and a tool recovers it with from. The canonical constructor copies the page
 * params and the page state so they cannot change. It keeps the memo, the citation registry and
 * the effects log by reference, so every tool holding the same scope shares them within the turn.
 * The shorter constructors leave out trailing parts, and the canonical one fills them with fresh
 * empty instances. The param accessors trim values and return null for blank or unparseable input,
 * and their required forms throw instead.
 */
package com.calvitra.visi.everywhere.dto;

import com.calvitra.entity.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;

/**
 * The per-request state a tool is called with, passed through Spring AI's {@link ToolContext} under
 * {@link #CONTEXT_KEY}.
 *
 * <p>A tool pulls this out with {@link #from(ToolContext)} and reads its page params through the
 * {@code intParam} / {@code stringParam} accessors.
 *
 * <p>{@link #turnMemo} lets tools in one turn share loaded values; {@link #citations} is the turn's citation
 * registry; {@link #pageState} is the state the page reported with this turn; {@link #effects} records what this
 * turn's tools did.
 */
public record VisiToolScope(
        String username,
        Integer workspaceId,
        Map<String, String> pageParams,
        Context requestContext,
        VisiTurnMemo turnMemo,
        VisiCitationRegistry citations,
        Map<String, Object> pageState,
        VisiPageEffects effects
) {

    /**
     * Tools look up their scope in the ToolContext map under this key.
     */
    public static final String CONTEXT_KEY = "visiEverywhereScope";

    // pageParams and pageState are copied so they cannot change; missing memo, registry and effects are
    // filled with fresh empty ones.
    public VisiToolScope {
        // Map.copyOf rejects null keys and null values, so the page params must not contain any.
        pageParams = pageParams == null ? Map.of() : Map.copyOf(pageParams);
        // An instance passed in is kept, not copied, so tools sharing it see each other's stored
        // values.
        turnMemo = turnMemo == null ? new VisiTurnMemo() : turnMemo;
        citations = citations == null ? new VisiCitationRegistry() : citations;
        // Copying through a LinkedHashMap keeps insertion order and allows null values, which
        // Map.copyOf would reject.
        pageState = pageState == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(pageState));
        // A fresh log here belongs to this scope alone; pass the same instance to scopes that must
        // share one log.
        effects = effects == null ? new VisiPageEffects() : effects;
    }

    /** With a fresh effects log. */
    public VisiToolScope(
            String username,
            Integer workspaceId,
            Map<String, String> pageParams,
            Context requestContext,
            VisiTurnMemo turnMemo,
            VisiCitationRegistry citations,
            Map<String, Object> pageState
    ) {
        this(username, workspaceId, pageParams, requestContext, turnMemo, citations, pageState, null);
    }

    /** With empty page state and a fresh effects log. */
    public VisiToolScope(
            String username,
            Integer workspaceId,
            Map<String, String> pageParams,
            Context requestContext,
            VisiTurnMemo turnMemo,
            VisiCitationRegistry citations
    ) {
        this(username, workspaceId, pageParams, requestContext, turnMemo, citations, null);
    }

    /** With a fresh memo, registry and effects log and empty page state. */
    public VisiToolScope(String username, Integer workspaceId, Map<String, String> pageParams,
                         Context requestContext) {
        this(username, workspaceId, pageParams, requestContext, null, null);
    }

    /** With no request context, a fresh memo, registry and effects log and empty page state. */
    public VisiToolScope(String username, Integer workspaceId, Map<String, String> pageParams) {
        // Passing null for pageState lets the seven-argument constructor also leave effects null,
        // so each of them is filled fresh.
        this(username, workspaceId, pageParams, null, null, null, null);
    }

    /** The tool context map, holding this scope under {@link #CONTEXT_KEY}. */
    public Map<String, Object> asToolContext() {
        // The map is immutable and holds only this scope.
        return Map.of(CONTEXT_KEY, this);
    }

    /** The scope a tool call carried; fails fast if it carries none. */
    public static VisiToolScope from(ToolContext toolContext) {
        // A null ToolContext, a missing key and a value of another type all end in the same
        // exception.
        Object value = toolContext == null ? null : toolContext.getContext().get(CONTEXT_KEY);
        if (value instanceof VisiToolScope scope) {
            return scope;
        }
        throw new IllegalStateException("Visi Everywhere tool called without a scope in its ToolContext");
    }

    /** The page's int param, or null when it is absent or not a number. */
    public Integer intParam(String name) {
        // pageParams is never null after construction, so an absent name just yields null.
        String raw = pageParams.get(name);
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        try {
            // The value is trimmed first, so " 12 " gives 12, while "12.5" or a value outside int
            // range gives null.
            return Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The page's int param, failing fast when it is absent or not a number. */
    public int requiredIntParam(String name) {
        // A value present but not numeric fails the same way as an absent one.
        Integer value = intParam(name);
        if (value == null) {
            throw new IllegalStateException("Visi Everywhere tool scope is missing '" + name + "'");
        }
        return value;
    }

    /** The page's string param, trimmed, or null when it is absent or blank. */
    public String stringParam(String name) {
        // Whitespace around the value is trimmed; a value that is only whitespace gives null.
        return StringUtils.trimToNull(pageParams.get(name));
    }

    /** The page's string param, failing fast when it is absent or blank. */
    public String requiredStringParam(String name) {
        // Fails on the same null that stringParam returns for absent and blank values.
        String value = stringParam(name);
        if (value == null) {
            throw new IllegalStateException("Visi Everywhere tool scope is missing '" + name + "'");
        }
        return value;
    }
}
