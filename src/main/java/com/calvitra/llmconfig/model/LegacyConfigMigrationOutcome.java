package com.calvitra.llmconfig.model;

public enum LegacyConfigMigrationOutcome {

    IN_PROGRESS,

    MIGRATED,

    INCOMPLETE,

    NOTHING_CONFIGURED,

    PROVIDERS_ALREADY_EXIST
}
