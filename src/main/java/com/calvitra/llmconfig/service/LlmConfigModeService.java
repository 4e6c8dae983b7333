/*
 * Reads server_name and gov from the Spring Environment on every call, so nothing is cached. Cloud
 * is a case-insensitive match of server_name against "vt1"; gov only counts off cloud, and either
 * makes requireEditable throw LlmConfigReadOnlyException.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.exception.LlmConfigReadOnlyException;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Decides whether the LLM configuration surface may be edited: it is read-only on cloud and in
 * gov mode, both read from the {@code server_name} and {@code gov} properties.
 */
@Service
@RequiredArgsConstructor
public class LlmConfigModeService {

    private final Environment environment;

    /** The cloud deployment is identified by its server_name. */
    public boolean isCloud() {
        // A missing server_name defaults to "", which never matches, so the deployment counts as
        // not cloud.
        return "vt1".equalsIgnoreCase(environment.getProperty("server_name", ""));
    }

    /** Gov mode, unless running in the cloud. */
    public boolean isGovMode() {
        // parseBoolean gives true only for "true" in any letter case; a missing or other value
        // means not gov.
        return !isCloud() && Boolean.parseBoolean(environment.getProperty("gov", "false"));
    }

    /** Read-only on cloud and in gov mode. */
    public boolean isReadOnly() {
        return isCloud() || isGovMode();
    }

    /** Throws unless the surface is editable, so every write keeps one gate. */
    public void requireEditable() {
        if (isReadOnly()) {
            throw new LlmConfigReadOnlyException();
        }
    }
}
